/*
 * Builds JSON requests for a course's chapter list and for adding a course to favourites, and
 * parses the server's replies. The caller first calls requestChapter, which queues an order on
 * HttpEngine together with a Message. The reply string is then passed to requestOnResult, which
 * fills the given Course, builds Chapter and purchased-lesson records, and writes all three to the
 * local databases. The outcome is kept in the shared instance and read afterwards through
 * isRequeseSuccess and getFailInfo. getChapterList later reads the chapters back from the
 * database.
 */
package com.tellevel.audioclass.logic;

import android.os.Message;

import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.database.ChapterDBUtil;
import com.tellevel.audioclass.database.CourseDBUtil;
import com.tellevel.audioclass.database.ImageDBUtil;
import com.tellevel.audioclass.database.UserLessonDBUtil;
import com.tellevel.audioclass.entity.Chapter;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.entity.UserChapterEntity;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.http.HttpOrders;
import com.tellevel.audioclass.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseDetailLogic {
	private static final String TAG = "CourseDetailLogic";
	/**
	 * Created on the first getLogic call and then reused, so the result fields below carry over
	 * from one call to the next.
	 */
	private static CourseDetailLogic logic;
	
	private final String JSON_CODE = "code";
	private final String JSON_MESSAGE = "message";
	
	private final String JSON_COMMAND = "command";
	private final int JSON_COMMAND_TYPE = 7;
	private final String JSON_DETAIL_USERID = "userId";
	private final String JSON_DETAIL_COURSEID = "courseId";
	private final String JSON_DETAIL_PAGE = "page";
	private final String JSON_DETAIL_PAGE_NUM = "pageNum"; 
	private final String JSON_DETAIL_PAGE_SIZE = "pageSize"; 
	
	private final String JSON_RESULT_CHAPTER = "chapters"; 
	private final String JSON_RESULT_CHAPTER_ID = "id"; 
	private final String JSON_RESULT_CHAPTER_NAME = "lessonName";
	private final String JSON_RESULT_CHAPTER_PRICE = "lessonPrice";
	private final String JSON_RESULT_CHAPTER_WEBURL = "lessonURL";
	private final String JSON_RESULT_CHAPTER_AUDIOURL = "Mp3URL";
	private final String JSON_RESULT_CHAPTER_LEVEL = "level";
	private final String JSON_RESULT_CHAPTER_BUY = "isBuy";
	private final String JSON_RESULT_CHAPTER_NUM = "chapterNum";
	private final String JSON_RESULT_CHAPTER_TOTAL = "totalChapter";
	private final String JSON_RESULT_CHAPTER_LENGTH = "Mp3TimeLong";
	
	private final String JSON_RESULT_COURSE = "course";
	private final String JSON_RESULT_COURSE_ID = "id"; 
	private final String JSON_RESULT_COURSE_NAME = "className"; 
	private final String JSON_RESULT_COURSE_LEVEL = "level"; 
	private final String JSON_RESULT_COURSE_IMGURL = "classPic"; 
	private final String JSON_RESULT_COURSE_LECTOR = "classTeacher"; 
	private final String JSON_RESULT_COURSE_INSTRU = "classInfo"; 
	private final String JSON_RESULT_COURSE_PRICE = "classPrice"; 
	private final String JSON_RESULT_COURSE_BUY = "isBuy"; 
	private final String JSON_RESULT_COURSE_COLLECT = "isCollect"; 
	
	private final String JSON_RESULT_COURSE_CATE = "category"; 
	private final String JSON_RESULT_COURSE_CATE_ID = "id"; 
	private final String JSON_RESULT_COURSE_CATE_NAME = "typeName"; 
			
	/**
	 * A flag counts as true only when the server sends exactly 1; any other integer, such as 0 or
	 * 2, gives false.
	 */
	private final int JSON_RESULT_COURSE_ISBUY = 0x01;
	private final int JSON_RESULT_COURSE_ISCOLLECT = 0x01;
	
	private final int JSON_CHAPTER_ISBUY = 0x01; 
	
	private final int JSON_RESULT_SUCCESS = 0;
	private final int JSON_ADD_COLLECT_SUCCESS = 0;
	   
	private CourseDetailLogic() {}
	
	/**
	 * Only requestOnResult sets these two fields, and each call overwrites them. After a success
	 * requestMessage keeps whatever text it held before, because the success branch does not reset
	 * it.
	 */
	private boolean isRequestSuccess = false;
	private String requestMessage = "";
	public static CourseDetailLogic getLogic() {
		if (null == logic) {
			logic = new CourseDetailLogic();
		}
		return logic;
	}
	
	/**
	 * The body sent is {"command":7,"userId":…,"courseId":…,"page":{"pageNum":0,"pageSize":2}}.
	 * The Message goes to HttpEngine with the order. If building the JSON throws, the error is
	 * only logged and no order is queued.
	 */
	public void requestChapter(Message msg, Course course) {
		JSONObject obj = new JSONObject();
		
		try {
			obj.accumulate(JSON_COMMAND, JSON_COMMAND_TYPE);
			obj.accumulate(JSON_DETAIL_USERID, getUserAgent().userID);
			obj.accumulate(JSON_DETAIL_COURSEID, course.courseId);
			
			JSONObject page = new JSONObject();
			page.accumulate(JSON_DETAIL_PAGE_NUM, 0); 
			page.accumulate(JSON_DETAIL_PAGE_SIZE, 2); 
			obj.accumulate(JSON_DETAIL_PAGE, page); 
			
			HttpEngine.getInstance().addOrders(HttpOrders.GETCHAPTERLIST, obj, msg);
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
	}
	
	/**
	 * A code of 0 means success; any other code copies the server's "message" text into
	 * requestMessage. A JSONException (malformed text, a missing code, or a required field missing
	 * during parsing) or any other exception records failure with a fixed network-failure text.
	 */
	public void requestOnResult(String result, Course course)  {
		try {
			JSONObject obj = new JSONObject(result);
			int code = obj.getInt(JSON_CODE);
			
			if (code != JSON_RESULT_SUCCESS) {
				isRequestSuccess = false;
				requestMessage = obj.getString(JSON_MESSAGE);
			} else {
				isRequestSuccess = true;
				parseChapterListInJSON(obj, course);
			}
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
			isRequestSuccess = false;
			requestMessage = "网络连接失败";
		} catch (Exception e) {
			isRequestSuccess = false;
			requestMessage = "网络连接失败";
		}
	}
	
	public boolean isRequeseSuccess() {
		return isRequestSuccess;
	}
	
	/**
	 * totalChapter comes from optInt, so it is 0 when absent, and the same value becomes every
	 * chapter's sequence; for example, 12 gives sequence 12 on all chapters. If the "chapters"
	 * array is missing, the course is still saved and both lists are written empty.
	 */
	private void parseChapterListInJSON(JSONObject obj, Course course) throws JSONException {
		List<Chapter> result = new ArrayList<Chapter>();
		List<UserChapterEntity> userChapter = new ArrayList<UserChapterEntity>();
		int totalChapter = obj.optInt(JSON_RESULT_CHAPTER_TOTAL);
		
		JSONArray array = obj.optJSONArray(JSON_RESULT_CHAPTER);
		
		// The course is parsed first because this can overwrite course.courseId, and the chapters
		// and lesson records below must use the id from the reply. If a chapter throws in the
		// loop, the Course object is already changed but none of the three database writes has
		// run.
		parseCourseInJSON(obj, course);
		
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				Chapter chapter = new Chapter();
				chapter.courseId = course.courseId;
				chapter.lessonId = jsonObject.getLong(JSON_RESULT_CHAPTER_ID);
				chapter.lessonName = jsonObject.getString(JSON_RESULT_CHAPTER_NAME);
				chapter.audioUrl = jsonObject.getString(JSON_RESULT_CHAPTER_AUDIOURL);
				chapter.level = jsonObject.getInt(JSON_RESULT_CHAPTER_LEVEL);
				chapter.webUrl = jsonObject.getString(JSON_RESULT_CHAPTER_WEBURL);
				chapter.gradation = jsonObject.getInt(JSON_RESULT_CHAPTER_NUM);
				chapter.price = jsonObject.getDouble(JSON_RESULT_CHAPTER_PRICE);
				chapter.buy = (JSON_CHAPTER_ISBUY == jsonObject.getInt(JSON_RESULT_CHAPTER_BUY));
				// timeLength is optional and becomes an empty string when absent; every other
				// chapter field is required.
				chapter.timeLength = jsonObject.optString(JSON_RESULT_CHAPTER_LENGTH);
				
				// Each bought chapter also gets a record tied to the current user, which
				// getChapterList uses later to restore the buy flag.
				if (chapter.buy) {
					UserChapterEntity entity = new UserChapterEntity();
					entity.courseID = course.courseId;
					entity.lessonID = chapter.lessonId;
					entity.userID = PreferenceUtil.getUserAgent().userID;
					userChapter.add(entity);
				}
				chapter.sequence = totalChapter;
				result.add(chapter);
			}
		}
		
		// The course is wrapped in a one-element list because replace takes a list.
		List<Course> temp = new ArrayList<Course>();
		temp.add(course);
		CourseDBUtil.getDB().replace(temp);
		
		updateChapterDB(result);
		
		updateUserLessonDB(userChapter);
	}
	
	/**
	 * The "course" object and its nested "category" object are both required. imagePath is not
	 * sent by the server; it is looked up in the image database by the course's image URL.
	 */
	private void parseCourseInJSON(JSONObject obj, Course course) throws JSONException {	
		JSONObject jsonObject = obj.getJSONObject(JSON_RESULT_COURSE);
		course.courseId = jsonObject.getLong(JSON_RESULT_COURSE_ID);
		course.imageUrl = jsonObject.getString(JSON_RESULT_COURSE_IMGURL);
		course.imagePath = ImageDBUtil.getDB().findByUrl(course.imageUrl);
		course.instruction = jsonObject.getString(JSON_RESULT_COURSE_INSTRU); 
		course.isBuy = (JSON_RESULT_COURSE_ISBUY == jsonObject.getInt(JSON_RESULT_COURSE_BUY));
		course.level = jsonObject.getInt(JSON_RESULT_COURSE_LEVEL);
		course.lector = jsonObject.getString(JSON_RESULT_COURSE_LECTOR);
		course.name = jsonObject.getString(JSON_RESULT_COURSE_NAME);
		course.price = jsonObject.getDouble(JSON_RESULT_COURSE_PRICE);
		course.isCollect = (JSON_RESULT_COURSE_ISCOLLECT == jsonObject.getInt(JSON_RESULT_COURSE_COLLECT));
		
		jsonObject = jsonObject.getJSONObject(JSON_RESULT_COURSE_CATE);
		course.courseCategoryId = jsonObject.getLong(JSON_RESULT_COURSE_CATE_ID);
		course.courseCategoryName = jsonObject.getString(JSON_RESULT_COURSE_CATE_NAME);
	}
	
	/**
	 * Reads only the local database, with no network call. The stored buy flags are replaced by a
	 * per-user lookup in the user-lesson table, so another user's purchases do not show as bought.
	 */
	public List<Chapter> getChapterList(Course course) {
		LogUtil.d(TAG, "getChapterList course[" + course.toString() + "]");
		List<Chapter> temp = ChapterDBUtil.getDB().findByCourseID(course.courseId);
		long userID = PreferenceUtil.getUserAgent().userID;
		
		for (Chapter chapter : temp) {
			chapter.buy = UserLessonDBUtil.getDB().haveChapter(userID, chapter);
		}
		LogUtil.d(TAG, temp.toString());
		return temp;
	}
	
	private void updateChapterDB(List<Chapter> list) {
		LogUtil.d(TAG, "updateChapterDB[" + list.toString() + "]");
		ChapterDBUtil.getDB().insertOrUpdate(list);
	}
	
	private void updateUserLessonDB(List<UserChapterEntity> list) {
		LogUtil.d(TAG, "updateUserLessonDB[" + list.toString() + "]");
		UserLessonDBUtil.getDB().insertOrUpdate(list);
	}
	
	private final int JSON_COLLECT_TYPE = 9;
	private final String JSON_COLLECT_USERID = "userId";
	private final String JSON_COLLECT_COURSEID = "courseId";

	/**
	 * Sends command 9. Unlike requestChapter, the order is queued even when building the JSON
	 * failed, carrying whichever fields were added before the error.
	 */
	public void addCollection(Course course, Message msg) {
		LogUtil.d(TAG, "add collection record: " + course.toString());
		JSONObject param = new JSONObject();
		
		try {
			param.accumulate(JSON_COMMAND, JSON_COLLECT_TYPE);
			param.accumulate(JSON_COLLECT_USERID, this.getUserAgent().userID);
			param.accumulate(JSON_COLLECT_COURSEID, course.courseId);
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		} 
		
		HttpEngine.getInstance().addOrders(HttpOrders.ADDTOFAVOURITES, param, msg);
	}
	
	/**
	 * Returns the server's "message" text. It returns a data-format error text for a
	 * JSONException, such as malformed text or a missing message, and a connection-failure text
	 * for any other exception.
	 */
	public String getAddResult(String result) {
		String flag = "";
		
		try {
			flag = new JSONObject(result).getString(JSON_MESSAGE); 
		} catch (JSONException e) {
			flag = "数据格式错误";
			LogUtil.e(TAG, "", e);
		} catch (Exception e) {
			flag = "连接失败";
			LogUtil.e(TAG, "", e);
		}
		
		return flag;
	}

	/**
	 * Parses the reply separately from getAddResult and returns true only when code is 0. Any
	 * exception, including a missing code, gives false.
	 */
	public boolean isAddSuccess(String result) {
		boolean flag = false;
		
		try {
			int addResult = new JSONObject(result).getInt(JSON_CODE);
			flag = (addResult == JSON_ADD_COLLECT_SUCCESS);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} 
		
		return flag;
	}
	
	/**
	 * Holds the failure text from the latest requestOnResult; it is meaningful only after
	 * isRequeseSuccess returns false.
	 */
	public String getFailInfo() {
		return requestMessage;
	}
	
	private UserAgent getUserAgent() {
		return PreferenceUtil.getUserAgent();
	}
}
