/*
 * Moves course data between Android intents, a local database cache and the HTTP layer, from one
 * lazily created shared instance. Requests for categories and course lists are queued on
 * HttpEngine with a caller's Message; the raw response string is later passed to
 * getBaseCateOnResult or getCourseListOnResult, which parse the JSON, rewrite cached rows and set
 * a success flag and failure text that callers read afterwards through the matching getters.
 * requestList stores the charge and base categories and a timestamp in fields that
 * parseCourseListInJSON reads when it saves paging and last-visit preferences, so a list response
 * should be handled before the next requestList call overwrites them.
 */
package com.tellevel.audioclass.logic;

import android.content.Intent;
import android.os.Message;

import com.tellevel.audioclass.Application;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.activities.EntityAdapter;
import com.tellevel.audioclass.common.ChargeCate;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.database.BaseCateDBUtil;
import com.tellevel.audioclass.database.ChapterDBUtil;
import com.tellevel.audioclass.database.CourseCateDBUtil;
import com.tellevel.audioclass.database.CourseDBUtil;
import com.tellevel.audioclass.database.UserLessonDBUtil;
import com.tellevel.audioclass.entity.BaseCate;
import com.tellevel.audioclass.entity.BrowsingRecorde;
import com.tellevel.audioclass.entity.Chapter;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.CourseCate;
import com.tellevel.audioclass.entity.ImageEntity;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.http.HttpOrders;
import com.tellevel.audioclass.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLogic {
	private static final String TAG = "CourseLogic";
	private static CourseLogic logic;

	/**
	 * Creates the instance on the first call and returns that same object on every later call, so
	 * the request state held in fields below is shared by all callers.
	 */
	public static CourseLogic getLogic() {
		if (logic == null) {
			logic = new CourseLogic();
		}
		return logic;
	}
	
	/**
	 * 点击课程封面进入详情页面
	 */
	private final String KEY_ID = "id";
	private final String KEY_NAME = "name";
	private final String KEY_IMAGEURL = "url";
	private final String KEY_IMAGEPATH = "path";
	private final String KEY_INSTRUCTION = "instru";
	private final String KEY_LECTOR = "lector";
	private final String KEY_PRICE = "price";
	/**
	 * Writes the course under fixed keys that parseDetailData reads back; only these seven fields
	 * travel, so image, level, isBuy and category data are not carried to the detail screen.
	 */
	public void formatDetailData(Intent intent, Course course) {
		d("format send to coursedetail data" + course.toString());
		intent.putExtra(KEY_ID, course.courseId);
		intent.putExtra(KEY_NAME, course.name);
		intent.putExtra(KEY_IMAGEURL, course.imageUrl);
		intent.putExtra(KEY_IMAGEPATH, course.imagePath);
		intent.putExtra(KEY_INSTRUCTION, course.instruction);
		intent.putExtra(KEY_LECTOR, course.lector);
		intent.putExtra(KEY_PRICE, course.price);
	}
	/**
	 * Missing extras fall back to id 0 and price -1, and the string fields come back null; the
	 * image object is not rebuilt here.
	 */
	public Course parseDetailData(Intent intent) {
		d("parse course detail intent " + intent.toString());
		Course course = new Course();
		course.courseId = intent.getLongExtra(KEY_ID, 0L);
		course.name = intent.getStringExtra(KEY_NAME);
		course.instruction = intent.getStringExtra(KEY_INSTRUCTION);
		course.imageUrl = intent.getStringExtra(KEY_IMAGEURL);
		course.imagePath = intent.getStringExtra(KEY_IMAGEPATH);
		course.price = intent.getDoubleExtra(KEY_PRICE, -1);
		course.lector = intent.getStringExtra(KEY_LECTOR);
		return course;
	}
	
	/**
	 * 获取课程缓存列表
	 */
	public List<Course> getCacheCourseList() {
		List<Course> list = CourseDBUtil.getDB().findAllList(null);
		return fillCourseList(list);
	}
	
	/**
	 * 获取课程缓存列表
	 */
	public List<Course> getCacheCourseList(ChargeCate charge, BaseCate base) {
		List<Course> list = CourseDBUtil.getDB().findByChargeAndCate(charge, base);
		return fillCourseList(list);
	}
	
	/**
	 * Rebuilds each course's image object from its stored imageUrl and imagePath, changing the
	 * elements in place and returning the same list; an empty list is returned as is.
	 */
	private List<Course> fillCourseList(List<Course> list) {
		for (Course course : list) {
			course.image = new ImageEntity();
			course.image.url = course.imageUrl;
			course.image.path = course.imagePath;
		}
		return list;
	}

	/**
	 * 获取章节缓存列表
	 */
	public List<Chapter> getCacheChapterList(long courseID) {
		List<Chapter> result = ChapterDBUtil.getDB().findByCourseID(courseID);
		for (Chapter chapter : result) {
			// One database lookup per chapter decides whether the current user already owns it, so
			// a course with 20 chapters costs 20 queries.
			chapter.buy = UserLessonDBUtil.getDB().haveChapter(PreferenceUtil.getUserAgent().userID, chapter);
		}
		return result;
	}
	
	/**
	 * 点击课程章节进入音频播放器
	 */
	private final String AUDIO_COURSEID = "audio_course_id";
	private final String AUDIO_LESSONID = "audio_lesson_id";
	/**
	 * Pairs with the two parse methods below, which use the same keys and return -1 when an extra
	 * is absent.
	 */
	public void formatAudioData(Intent intent, long courseID, long lessonID) {
		intent.putExtra(AUDIO_COURSEID, courseID);
		intent.putExtra(AUDIO_LESSONID, lessonID);
	}
	public long parseAudioCourseID(Intent intent) {
		return intent.getLongExtra(AUDIO_COURSEID, -1);
	}
	public long parseAudioLessonID(Intent intent) {
		return intent.getLongExtra(AUDIO_LESSONID, -1);
	}
	
	/**
	 * 课程添加浏览记录
	 */
	public void addScanRecord(Course course) {
		d("add scan record: " + course.toString());
		BrowsingRecorde record = new BrowsingRecorde();
		record.bookId = course.courseId;
		record.browsingBookName = course.name;
		record.browsingDate = System.currentTimeMillis();
		record.speakerName = course.lector;
		record.userId = PreferenceUtil.getUserAgent().userID;
		BrowsingRecordLogic brow = new BrowsingRecordLogic();
		brow.insertBrowsingRecord(record);
	}
	
	/**
	 * 课程列表主页面发送请求获取大分类
	 */
	private final String JSON_CODE = "code";
	private final String JSON_MESSAGE = "message";
	private final String JSON_COMMAND = "command";
	
	/**
	 * Sends only the category command; if building the object fails the error is logged and the
	 * order is still queued with whatever the object holds.
	 */
	public void requestCate(Message msg) {
		JSONObject obj = new JSONObject();
		try {
			obj.accumulate(JSON_COMMAND, JSON_COMMAND_CATE);
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
		HttpEngine.getInstance().addOrders(HttpOrders.GETCOURSECATE, obj, msg);
	}
	
	/**
	 * 课程列表子页面发送请求获取列表
	 */
	private final String JSON_LIST_TYPEID = "typeId";
	private final String JSON_LIST_LASTTIME = "lastVisitTime";
	private final String JSON_LIST_ISFREE = "isFree";
	private final String JSON_LIST_USERID = "userId";
	private final String JSON_LIST_PAGE = "page";
	private final String JSON_LIST_PAGE_NUM = "pageNum";
	private final String JSON_LIST_PAGE_COUNT = "pageCount";
	private final String JSON_LIST_PAGE_SIZE = "pageSize";
	
	private ChargeCate chargeCate;
	private BaseCate baseCate;
	private long requestTime;
	/**
	 * The charge and base categories are kept in fields because the response handler needs them to
	 * save paging for the same pair.
	 */
	public void requestList(ChargeCate chargeCate, BaseCate baseCate, Message msg) {
		this.chargeCate = chargeCate;
		this.baseCate = baseCate;
		JSONObject obj = new JSONObject();
		try {
			obj.accumulate(JSON_COMMAND, JSON_COMMAND_LIST);
			obj.accumulate(JSON_LIST_TYPEID, baseCate.id);
			obj.accumulate(JSON_LIST_ISFREE, chargeCate.getID());
			obj.accumulate(JSON_LIST_LASTTIME, PreferenceUtil.getLastTimeCourseList());
			// saved as the last visit only once the list has arrived
			requestTime = System.currentTimeMillis();
			obj.accumulate(JSON_LIST_USERID, PreferenceUtil.getUserAgent().userID);
			JSONObject page = new JSONObject();
			int curPage = PreferenceUtil.getCurrentPage(chargeCate, baseCate);
			int pageNum = PreferenceUtil.getPageCount(chargeCate, baseCate);
			// Picks the next page to ask for, wrapping by the stored page count: stored page 2 of
			// 5 asks for 3, stored page 4 of 5 wraps to 0, and with no count saved yet (0) it
			// simply asks for page+1.
			curPage = pageNum != 0 ? (curPage+1)%pageNum  : curPage+1;
			page.accumulate(JSON_LIST_PAGE_NUM, curPage);
			// pageSize starts at 50 and is replaced by the size returned in the last list
			// response.
			page.accumulate(JSON_LIST_PAGE_SIZE, pageSize);
			obj.accumulate(JSON_LIST_PAGE, page);
			d("request course list[" + obj.toString() + "]");
			// Queued inside the try, so a JSON failure above means no list request is sent at all.
			HttpEngine.getInstance().addOrders(HttpOrders.GETCOURSELIST, obj, msg);
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
	}
	
	/**
	 * 课程列表主页面解析大分类
	 */
	private final int JSON_RESULT_CATE_CODE_SUCCESS = 0;
	private final int JSON_RESULT_LIST_CODE_SUCCESS = 0;
	private final String JSON_RESULT_CATE = "categorys";
	private final String JSON_RESULT_CATE_ID = "id";
	private final String JSON_RESULT_CATE_NAME = "typeName";
	private final String JSON_RESULT_CATE_LEVEL = "level";
	/**
	 * Command values sent under the command key: requestCate uses 5 and requestList uses 6.
	 */
	private final int JSON_COMMAND_CATE = 5;
	private final int JSON_COMMAND_LIST = 6;
	private int pageSize = 50;
	
	private boolean isBaseCateSuccess = false;
	private String requestBaseCateMessage = "";
	/**
	 * Leaves one of four outcomes: null input gives a network error text, code 0 parses and caches
	 * categories, any other code keeps the server's message, and malformed JSON gives a format
	 * error text. The message is not cleared on success, so it may still hold an earlier failure.
	 */
	public void getBaseCateOnResult(String result) {
		if (result == null) {
			isBaseCateSuccess = false;
			requestBaseCateMessage = "网络连接错误";
		} else {
			try {
				JSONObject obj = new JSONObject(result);
				// The flag is set true before parsing; if parsing then throws, the catch below
				// sets it back to false.
				isBaseCateSuccess = obj.getInt(JSON_CODE) == JSON_RESULT_CATE_CODE_SUCCESS;
				if (isBaseCateSuccess) {
					parseBaseCateInJSON(obj);
				} else {
					requestBaseCateMessage = obj.getString(JSON_MESSAGE);
				}
			} catch (JSONException e) {
				isBaseCateSuccess = false;
				requestBaseCateMessage = "数据格式错误";
			}
		}
	}
	
	/**
	 * Every entry must have id, typeName and level; a missing one throws before updateBaseCateDB
	 * runs, leaving the cached categories untouched.
	 */
	private void parseBaseCateInJSON(JSONObject obj) throws JSONException {
		List<BaseCate> result = new ArrayList<BaseCate>();
		JSONArray cate = obj.getJSONArray(JSON_RESULT_CATE);
		for (int i = 0;i < cate.length(); i++) {
			JSONObject temp = cate.getJSONObject(i);
			BaseCate cateTemp = new BaseCate();
			cateTemp.id = temp.getLong(JSON_RESULT_CATE_ID);
			cateTemp.name = temp.getString(JSON_RESULT_CATE_NAME);
			cateTemp.level = temp.getInt(JSON_RESULT_CATE_LEVEL);
			result.add(cateTemp);
		}
		updateBaseCateDB(result);
	}
	
	public boolean isGetCourseCateSuccess() {
		return isBaseCateSuccess;
	}
	
	/**
	 * Delete then insert replaces the whole table, so an empty categories array clears every
	 * cached category.
	 */
	private void updateBaseCateDB(List<BaseCate> result) {
		BaseCateDBUtil.getDB().deleteAll();
		BaseCateDBUtil.getDB().insert(result);
	}
	
	public String getCourseCateFailInfo() {
		return requestBaseCateMessage;
	}
	
	/**
	 * Puts a synthetic entry with id 0 and a localized name at index 0, ahead of the cached
	 * categories; that entry is never stored.
	 */
	public List<BaseCate> getBaseCate() {
		List<BaseCate> result = new ArrayList<BaseCate>();
		BaseCate baseCate = new BaseCate();
		baseCate.id = 0;
		baseCate.name = Application.context.getString(R.string.all_category);
		result.add(baseCate);
		result.addAll(BaseCateDBUtil.getDB().findAllList(null));
		return result;
	}
	
	/**
	 * 课程列表子页面解析列表
	 */
	private final String JSON_RESULT_LIST = "courses";
	private final String JSON_RESULT_LIST_ID = "id";
	private final String JSON_RESULT_LIST_NAME = "className";
	private final String JSON_RESULT_LIST_URL = "classPic";
	private final String JSON_RESULT_LIST_LECTOR = "classTeacher";
	private final String JSON_RESULT_LIST_INFO = "classInfo";
	private final String JSON_RESULT_LIST_PRICE = "classPrice";
	private final String JSON_RESULT_LIST_LEVEL = "level";
	private final String JSON_RESULT_LIST_BUY = "isBuy";//是否购买，0表示未购买，1表示已购买；
	private final int JSON_RESULT_LIST_ISBUY = 1;
	private final String JSON_RESULT_LIST_CATE = "category";
	private final String JSON_RESULT_LIST_CATE_ID = "id";
	private final String JSON_RESULT_LIST_CATE_NAME = "typeName";
	private boolean isCourseListSuccess = false;
	private String requestCourseListMessage = "";
	/**
	 * Follows the same outcomes as getBaseCateOnResult, except that a non-zero code also reports
	 * the network error text instead of the server's message.
	 */
	public void getCourseListOnResult(String result) {
		if (result == null) {
			isCourseListSuccess = false;
			requestCourseListMessage = "网络连接错误";
		} else {
			try {
				JSONObject obj = new JSONObject(result);
				isCourseListSuccess = obj.getInt(JSON_CODE) == JSON_RESULT_LIST_CODE_SUCCESS;
				if (isCourseListSuccess) {
					parseCourseListInJSON(obj);
				} else {
					requestCourseListMessage = "网络连接错误";
				}
			} catch (JSONException e) {
				isCourseListSuccess = false;
				requestCourseListMessage = "数据格式错误";
				LogUtil.e(TAG, "", e);
			}
		}
	}
	
	/**
	 * The page object is read before the loop, so a response without it throws before any course
	 * is built; preferences and both tables are written only after every course parses.
	 */
	private void parseCourseListInJSON(JSONObject obj) throws JSONException {
		List<Course> result = new ArrayList<Course>();
		List<CourseCate> courseCate = new ArrayList<CourseCate>();
		JSONArray array = obj.getJSONArray(JSON_RESULT_LIST);
		JSONObject page = obj.getJSONObject(JSON_LIST_PAGE);
		for (int i = 0;i < array.length(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			Course course = new Course();
			course.courseId = jsonObject.getLong(JSON_RESULT_LIST_ID);
			course.name = jsonObject.getString(JSON_RESULT_LIST_NAME);
			course.imageUrl = jsonObject.getString(JSON_RESULT_LIST_URL);
			course.lector = jsonObject.getString(JSON_RESULT_LIST_LECTOR);
			course.instruction = jsonObject.getString(JSON_RESULT_LIST_INFO);
			course.price = jsonObject.getDouble(JSON_RESULT_LIST_PRICE);
			course.level = jsonObject.getInt(JSON_RESULT_LIST_LEVEL);
			// isBuy is true only when the value equals 1; any other number counts as not bought.
			course.isBuy = JSON_RESULT_LIST_ISBUY == jsonObject.getInt(JSON_RESULT_LIST_BUY);
			JSONObject cateObject = jsonObject.getJSONObject(JSON_RESULT_LIST_CATE);
			CourseCate cate = new CourseCate();
			cate.courseId = course.courseId;
			cate.cateId = cateObject.getLong(JSON_RESULT_LIST_CATE_ID);
			cate.cateName = cateObject.getString(JSON_RESULT_LIST_CATE_NAME);
			courseCate.add(cate);
			// The category is stored twice: as a separate CourseCate row and copied onto the
			// course itself.
			course.courseCategoryName = cate.cateName;
			course.courseCategoryId = cate.cateId;
			result.add(course);
		}
		int curPage = page.getInt(JSON_LIST_PAGE_NUM);
		int pageCount = page.getInt(JSON_LIST_PAGE_COUNT);
		// Updating the field here makes the next requestList ask for the size the server last
		// reported.
		pageSize = page.getInt(JSON_LIST_PAGE_SIZE);
		PreferenceUtil.saveCatePage(chargeCate, baseCate, curPage, pageCount);
		// Saves the time taken when the request was built, not when this response arrived, as the
		// new last-visit time.
		PreferenceUtil.saveLastTimeCourseList(requestTime);
		updateCourseCateDB(courseCate);
		updateCourseDB(result);
	}
	
	/**
	 * Passes the parsed rows to the database's replace call, which runs before the course rows are
	 * written.
	 */
	private void updateCourseCateDB(List<CourseCate> cate) {
		CourseCateDBUtil.getDB().replace(cate);
	}
	
	private void updateCourseDB(List<Course> list) {
		CourseDBUtil.getDB().replace(list);
	}
	
	public boolean isGetCourseListSuccess() {
		return isCourseListSuccess;
	}
	
	public String getCourseListFailInfo() {
		return requestCourseListMessage;
	}
	
	/**
	 * 课程列表消费分类获取
	 */
	public List<? extends EntityAdapter.BaseEntity> getCostCate() {
		List<EntityAdapter.BaseEntity> result = new ArrayList<EntityAdapter.BaseEntity>();
		result.add(ChargeCate.ALL);
		result.add(ChargeCate.FREE);
		result.add(ChargeCate.CHARGE);
		return result;
	}
	
	/**
	 * 调试用
	 */
	private final boolean LOG = true;
	public void d(String message) {
		d(message, false);
	}
	/**
	 * Each two-argument logger writes under this class's tag when either LOG or force is true.
	 */
	public void d(String message, boolean force) {
		if (LOG || force) {
			LogUtil.d(TAG, message);
		}
	}
	public void w(String message) {
		w(message, false);
	}
	public void w(String message, boolean force) {
		if (LOG || force) {
			LogUtil.w(TAG, message);
		}
	}
	public void e(String message) {
		e(message, false);
	}
	public void e(String message, boolean force) {
		if (LOG || force) {
			LogUtil.e(TAG, message);
		}
	}
}
