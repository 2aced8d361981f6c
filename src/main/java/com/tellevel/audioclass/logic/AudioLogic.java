/*
 * Drives chapter playback through one shared instance. setNowChapter loads a chapter from the
 * local chapter table and fills the current and next lesson titles. startNowChapter decrypts the
 * chapter's audio and web addresses, posts the web page to the UI and starts the player at the
 * last recorded position. nextChapter and prevChapter walk the chapter order, save a listening
 * record for the chapter being left, and switch only when the target needs no purchase. The
 * nowChapter field is shared state that setNowChapter must fill before startNowChapter runs, and
 * each saved listening record also queues a statistics request.
 */
package com.tellevel.audioclass.logic;

import com.tellevel.audioclass.common.Constant;
import com.tellevel.audioclass.common.PlayerService;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.common.UIEvent;
import com.tellevel.audioclass.database.ChapterDBUtil;
import com.tellevel.audioclass.database.CourseDBUtil;
import com.tellevel.audioclass.entity.Chapter;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.ListeningRecorde;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.http.HttpOrders;
import com.tellevel.audioclass.rsa.RSACrypto;
import com.tellevel.audioclass.rsa.Util;
import com.tellevel.audioclass.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioLogic {
	private static final String TAG = AudioLogic.class.getSimpleName();
	
	/**
	 * Result codes returned by setNowChapter, nextChapter and prevChapter.
	 */
	public static final int AUDIO_STATE_OK = 258;
	public static final int AUDIO_STATE_NO = 259;
	public static final int AUDIO_STATE_NEED_BUY = 260;
	
	/**
	 * Event id posted to UIEvent together with the decrypted web page address.
	 */
	public static final int SET_WEB_PAGE = 257;
	private Chapter nowChapter;
	
	/**
	 * Titles for the UI; setNowChapter and the step methods update them even when the result is
	 * AUDIO_STATE_NEED_BUY.
	 */
	public  String nowChapter_Text;
	public String nextChapter_Text;
	
	private volatile static 	AudioLogic instance = null;
	private final String JSON_USERID = "userId";
	private final String JSON_CHAPTERID = "chapterId";
	private final String JSON_COMMAND = "command";
	private final int JSON_COMMAND_TYPE = 12;
	private ListeningRecordLogic recordLogic;
	private AudioLogic(){
		recordLogic = new ListeningRecordLogic();
	}
	
	/**
	 * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
	 * built instance, and the second check under the lock stops two threads from both creating
	 * one.
	 */
	public static AudioLogic getInstance(){
		if (instance==null){
			synchronized (AudioLogic.class) {
				if (instance==null){
					instance = new AudioLogic();
				}
			}
		}
		return instance;
	}
	/**
	 * 加载当前章节信息
	 * @param courseId 课程ID
	 * @param chapterId 当前章节ID
	 * @return	返回是否加载成功
	 */
	public int setNowChapter(long courseId,long chapterId){
		
		LogUtil.d(TAG,"setNowChapter:courseId["+courseId+"],chapterId["+chapterId+"]");
		
		// On a miss this returns AUDIO_STATE_NO and leaves both titles as the previous chapter set
		// them.
		nowChapter = ChapterDBUtil.getDB().getChapter(courseId,chapterId);
		if(nowChapter == null){
			return AUDIO_STATE_NO;
		}
		nowChapter_Text = nowChapter.lessonName;
		Chapter temp = ChapterDBUtil.getDB().getNext(nowChapter);
		if(temp!=null){
			nextChapter_Text = temp.lessonName;
		}else{
			nextChapter_Text = "课件不存在";
		}
		// Unlike the step methods, nowChapter stays set here even when the chapter must be bought.
		if(isNeedPay(nowChapter) ){
			return AUDIO_STATE_NEED_BUY;
		}else{
			LogUtil.d(TAG,"setNowChapter:get nowChapter is ["+nowChapter.toString()+"]");
			return AUDIO_STATE_OK;
		}
	}
	
	/**
	 * 开始播放课件
	 * @return	 返回上次播放位置
	 */
	public int startNowChapter(){
		String audioPath = null;
		String webPath = null;
		try {
			// Each stored address is hex-encoded ciphertext; it is decrypted first and then its
			// last path segment is URL-encoded.
			audioPath = decodeUrlPath(decipheringURL(nowChapter.audioUrl));
			webPath = decodeUrlPath(decipheringURL(nowChapter.webUrl));
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, "", e);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
		showWebView(webPath);
		// The start position comes from the saved listening record for this user, course and
		// lesson.
		int lastTime = getNowChapterLastPlayTime();
		LogUtil.d(TAG,"Last time play is :"+ lastTime);
		PlayerService.getInstance().play(audioPath, lastTime);
		return lastTime;
	}
	
	public boolean isPause(){
		return PlayerService.getInstance().isPause();
	}
	public int nextChapter(int position,int duration){
		// The listening record is written before nowChapter moves, because noteLinstionRecord
		// reads nowChapter to describe the chapter being left.
		Chapter temp = ChapterDBUtil.getDB().getNext(nowChapter);
		if(temp != null ){
			//笔记播放记录
			noteLinstionRecord(position,duration);
			nowChapter_Text = temp.lessonName;
			Chapter temp1 = ChapterDBUtil.getDB().getNext(temp);
			if(temp1 != null){
				nextChapter_Text = temp1.lessonName;
			}else{
				nextChapter_Text = "课件不存在";
			}
			LogUtil.d(TAG,"next chapter is :"+temp.toString());
			// When a purchase is needed the titles already name the target, but nowChapter and
			// playback stay on the old chapter.
			if(isNeedPay(temp)){
				return AUDIO_STATE_NEED_BUY;
			}
			nowChapter = temp;
			startNowChapter();
			return AUDIO_STATE_OK;
		}else{
			return AUDIO_STATE_NO;
		}
	}

	public int prevChapter(int position,int duration){
		Chapter temp = ChapterDBUtil.getDB().getPrevious(nowChapter);
		if(temp != null){
			//笔记播放记录
			noteLinstionRecord(position,duration);
			nowChapter_Text = temp.lessonName;
			// The chapter after the previous one supplies the title shown as next.
			Chapter temp2 = ChapterDBUtil.getDB().getNext(temp);
			if(temp2 != null){
				nextChapter_Text = temp2.lessonName;
			}else{
				nextChapter_Text = "课件不存在";
			}
			
			LogUtil.d(TAG,"prev chapter is :"+temp.toString());
			if(isNeedPay(temp)){
				return AUDIO_STATE_NEED_BUY;
			}
			nowChapter = temp;
			startNowChapter();
			return AUDIO_STATE_OK;
		}else{
			return AUDIO_STATE_NO;
		}
	}
	
	
	/**
	 * Same rule as CourseDetail.onLessonClicked: a chapter plays when it or its course costs
	 * nothing or it is bought.
	 */
	public boolean isNeedPay(final Chapter temp) {
	   Course course = CourseDBUtil.getDB().findCourseByCourseId(temp.courseId);
	   // Example: FREE false, chapter price 5, not bought, course price 0 gives false, so it
	   // plays; a missing course row counts as a paid course.
	   return !Constant.FREE && temp.price > 0 && !temp.buy && (course == null || course.price > 0);
	}
	
	public void seekTo(int second){
		PlayerService.getInstance().seekTo(second);
	}
	
	public void stop(){
		PlayerService.getInstance().stop();
	}
	/**
	 * 进度值100
	 * @param progress
	 */
	public void seekToProgress(int progress){
		// The multiply runs before the integer divide so precision is kept: duration 240 at
		// progress 25 gives 240*25/100 = 60.
		int second = PlayerService.getInstance().getDuration()*progress/100;
		seekTo(second);
	}
	
	public void pauseNowChapter(){
		PlayerService.getInstance().pause();
	}
	
	public void restartNowChapter(){
		PlayerService.getInstance().restart();
	}
	
	/**
	 * 记录一次收听记录
	 */
	public void noteLinstionRecord(final int position,final int duration){
		//存储收听记录到本地
		if(nowChapter!=null){
            int currentPositionTemp=position;
		int durationPositionTemp = duration;
			// A chapter heard to its end, such as position 300 of duration 300, is stored as 0 and
			// 0.
			if (currentPositionTemp==durationPositionTemp) {
				currentPositionTemp = 0;
				durationPositionTemp = 0;
			}
		LogUtil.d(TAG,"noteLinstionRecord "+nowChapter.lessonName +" position:["+currentPositionTemp+"] duration ："+"["+durationPositionTemp+"]");
		ListeningRecorde recorde = new ListeningRecorde();
		recorde.userId = PreferenceUtil.getUserAgent().userID;
		recorde.bookId = nowChapter.courseId;
		recorde.lessonId = nowChapter.lessonId;
		recorde.lessonName = nowChapter.lessonName;
		recorde.listeningDate = System.currentTimeMillis();
		recorde.listeningBookName= CourseDBUtil.getDB().findCourseByCourseId(nowChapter.courseId).name;
		recorde.listeningBookSection = nowChapter.gradation;
		recorde.speakerName= CourseDBUtil.getDB().findCourseByCourseId(nowChapter.courseId).lector;
		recorde.currentPosition = currentPositionTemp;
		recorde.durationPosition = durationPositionTemp;
		recordLogic.insertListeningRecord(recorde);
		// Each saved record also queues a statistics request for the same lesson.
		statistics(nowChapter.lessonId);
		}
	}
	
	
	private void statistics(long chapterId) {
		JSONObject parameter = new JSONObject();
		try {
			// On a new object accumulate behaves like put; the statistics command is 12.
			parameter.accumulate(JSON_COMMAND, JSON_COMMAND_TYPE);
			parameter.accumulate(JSON_USERID, getUserId());
			parameter.accumulate(JSON_CHAPTERID, chapterId);
			HttpEngine.getInstance().addOrders(HttpOrders.STATISTICS, parameter, null);
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
	}

	private long getUserId() {
		return PreferenceUtil.getUserAgent().userID;
	}
	
	private void showWebView(String webUrl){
		UIEvent.getInstance().notifications(SET_WEB_PAGE, 0, 0, webUrl);
	}
	
	private int getNowChapterLastPlayTime(){
		return recordLogic.getLastRecordTime( PreferenceUtil.getUserAgent().userID, nowChapter.courseId ,nowChapter.lessonId);
	}
	//解密
	public String decipheringURL(String url) throws Exception, UnsupportedEncodingException {
		// The hex text is turned into bytes and decrypted with the private key, and anything
		// before the first "http" is dropped; with no "http" in the text, indexOf gives -1 and
		// substring throws, which startNowChapter catches.
		String audioUrl = RSACrypto.decrypt(Util.hex2byte(url.getBytes("UTF-8")),Constant.PRIVATE_KEY);
		String tempaudioUrl = audioUrl.substring(audioUrl.indexOf("http"));
		LogUtil.d(TAG,"解密:"+tempaudioUrl);
		return tempaudioUrl;
	}
	/*
	 * 对路径的最后一段进行URL编码
	 */
	public static String decodeUrlPath(String path){
		LogUtil.d(TAG,"path is :"+path);
		String[] s = path.split("/");
		String patha =s[s.length-1] ;
		return path.replace(patha, URLEncoder.encode(patha));
	}
}
