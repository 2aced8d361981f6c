/*
 * Runs a paged course search against the server as a lazily created singleton, so the filter,
 * paging and result fields are shared by every caller. formatData stores the charge category,
 * course category and search text in an Intent. startSearch reads them back, resets paging and
 * calls search, which builds a command-6 JSON request and queues it on HttpEngine with the
 * caller's Message. searchOnResult parses a reply string into Course objects and copies the
 * server's paging back into curPage, pageSize and pageCount, which nextPage uses to ask for the
 * following page. isRequestSuccess, getFuzzyMessage and getResultList expose the outcome of the
 * last parsed reply.
 */
package com.tellevel.audioclass.logic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.database.ImageDBUtil;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.CourseCate;
import com.tellevel.audioclass.entity.ImageEntity;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.http.HttpOrders;
import com.tellevel.audioclass.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuzzySearcLogic {
	private static final String TAG = "FuzzySearcLogic";

	/**
	 * Single shared instance; it is assigned only when still null, so once created it is never
	 * replaced.
	 */
	private static FuzzySearcLogic logic;

	private final String JSON_COMMAND = "command";
	private final int JSON_COMMAND_TYPE = 6;
	private final String JSON_COURSECATE_ID = "typeId";
	private final String JSON_CHARGECATE_ID = "isFree";
	private final String JSON_LASTTIME = "lastVisitTime";
	private final String JSON_FUZZY_SEARCH_TEXT = "courseName";
	private final String JSON_USERID = "userId";
	private final String JSON_PAGE = "page";
	private final String JSON_PAGE_GRADATION = "pageNum";
	private final String JSON_PAGE_SIZE = "pageSize";
	private final String JSON_PAGE_SEQUENCE = "pageCount";

	private long chargeCateId = 0;// 收费分类 Free PayFor
	private long courseCateId = 0;// 课程分类
	private String searchText = "";// 搜索文本

	private final String SEARCH_TEXT = "search_text";
	private final String SEARCH_CHARGECATE = "search_chargecate";
	private final String SEARCH_COURSECATE = "search_coursecate";

	/**
	 * Zero-based index of the page last requested or returned; startSearch sets it to -1 so the
	 * increment in search yields page 0.
	 */
	private int curPage = 0;// 当前
	/**
	 * Overwritten from the reply's pageCount; search uses it as the modulus for wrapping the page
	 * index, and nextPage uses it as the upper bound.
	 */
	private int pageCount = 10;// 页数总数
	private int pageSize = 20;// 每页大小

	private String fuzzyMessage;
	private boolean isRequestSuccess;

	private final String JSON_CODE = "code";
	private final String JSON_MESSAGE = "message";

	private final String JSON_COURSES = "courses";
	private final String JSON_COURSES_ID = "id";
	private final String JSON_COURSES_NAME = "className";
	private final String JSON_COURSES_IMAGEURL = "classPic";
	private final String JSON_COURSES_LECTOR = "classTeacher";// 开课老师
	private final String JSON_COURSES_LECTOR_INSTRU = "classInfo";
	private final String JSON_COURSES_PRICE = "classPrice";
	private final String JSON_COURSES_BUY = "isBuy";

	private final String JSON_COURSES_CATEGORY = "category";
	private final String JSON_COURSES_CATEGORY_ID = "id";
	private final String JSON_COURSES_CATEGORY_NAME = "typeName";

	private final int JSON_RESULT_LIST_ISBUY = 1;
	private final int JSON_RESULT_LIST_CODE_SUCCESS = 0;

	private List<Course> resultList;

	private final boolean LOG = true;

	private FuzzySearcLogic() {
	};

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so filters
	 * and paging carry over from one caller to the next.
	 */
	public static FuzzySearcLogic getLogic() {
		if (logic == null) {
			logic = new FuzzySearcLogic();
		}
		return logic;
	}

	/**
	 * Writes the three filters into a new Bundle under the SEARCH_* keys and merges it into the
	 * given Intent, which is returned; startSearch(Intent, Message) reads the same keys back.
	 */
	public Intent formatData(Intent intent, long chargeCateId, long courseCateId, String fuzzySearchText) {
		Bundle b = new Bundle();
		b.putLong(SEARCH_CHARGECATE, chargeCateId);
		b.putLong(SEARCH_COURSECATE, courseCateId);
		b.putString(SEARCH_TEXT, fuzzySearchText);
		d("format data [" + b.toString() + "]");
		intent.putExtras(b);
		return intent;
	}

	/**
	 * With no text extra, the string concatenation puts the word null between the quotes.
	 */
	public String getTitle(Intent intent) {
		return "\"" + intent.getStringExtra(SEARCH_TEXT) + "\"";
	}

	/**
	 * 开始搜索
	 * 
	 * @param intent
	 * @param handler
	 */
	public void startSearch(Intent intent, Message handler) {

		// Missing category extras default to 0, and a missing text extra leaves searchText null.
		chargeCateId = intent.getLongExtra(SEARCH_CHARGECATE, 0);
		courseCateId = intent.getLongExtra(SEARCH_COURSECATE, 0);
		searchText = intent.getStringExtra(SEARCH_TEXT);

		startSearch(handler);
	}

	/**
	 * 下页
	 * 
	 * @param handler
	 */
	public void nextPage(Message handler) {
		// search moves curPage on by one. Nothing is sent once the last page has been fetched, so
		// the handler gets no reply in that case.
		if (curPage + 1 < pageCount) {
			search(handler);
		}
	}

	/**
	 * curPage -1 becomes page 0 after the increment in search, and pageCount 10 only holds until a
	 * reply supplies the real count. The page size also drops from the field's initial 20 to 10.
	 */
	private void startSearch(Message handler) {
		curPage = -1;
		pageCount = 10;
		pageSize = 10;
		search(handler);
	}

	private void search(Message handler) {
		JSONObject obj = new JSONObject();
		try {
			// accumulate acts like put here because each key is added once; adding the same key
			// twice would turn its value into an array.
			obj.accumulate(JSON_COMMAND, JSON_COMMAND_TYPE);
			obj.accumulate(JSON_CHARGECATE_ID, chargeCateId);
			obj.accumulate(JSON_COURSECATE_ID, courseCateId);
			// The text is URL-encoded as UTF-8 before it goes into the JSON, so a space, for
			// example, is sent as +.
			obj.accumulate(JSON_FUZZY_SEARCH_TEXT,URLEncoder.encode(new String(searchText.getBytes("UTF-8"),"UTF-8"),"UTF-8"));
			obj.accumulate(JSON_USERID, PreferenceUtil.getUserAgent().userID);
			JSONObject page = new JSONObject();
			// Advances and wraps the page: with pageCount 5, page 4 becomes 5 % 5 = 0. The check
			// skips the modulus when the server reported zero pages, which would otherwise throw
			// ArithmeticException.
			curPage++;
			if (pageCount != 0) {
				curPage %= pageCount;
			}
			page.accumulate(JSON_PAGE_GRADATION, curPage);
			page.accumulate(JSON_PAGE_SIZE, pageSize);

			obj.accumulate(JSON_PAGE, page);
		} catch (JSONException e) {
			e(e);
		} catch (UnsupportedEncodingException e) {
			e(e);
		}
		// Both exceptions above are only logged, so the fields added before the failure are still
		// sent. The reply comes back through HttpEngine with handler; this method does not parse
		// it.
		d(obj.toString());
		HttpEngine.getInstance().addOrders(HttpOrders.SEARCH, obj, handler);
	}

	/**
	 * resultList is cleared in place, so a list obtained earlier from getResultList changes along
	 * with it.
	 */
	public void searchOnResult(String result) {
		if (null != resultList) {
			resultList.clear();
		} else {
			resultList = new ArrayList<Course>();
		}

		final List<CourseCate> courseCate = new ArrayList<CourseCate>();
		try {
			final JSONObject obj = new JSONObject(result);
			// Only code 0 counts as success; any other code stores the server's message for
			// getFuzzyMessage.
			isRequestSuccess = (JSON_RESULT_LIST_CODE_SUCCESS == obj
					.getInt(JSON_CODE));
			if (isRequestSuccess) {
				final JSONObject page = obj.getJSONObject(JSON_PAGE);
				final JSONArray array = obj.getJSONArray(JSON_COURSES);
				final ImageDBUtil db = ImageDBUtil.getDB();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject courseObject = array.getJSONObject(i);
					final Course course = new Course();
					course.courseId = courseObject.getLong(JSON_COURSES_ID);
					course.name = courseObject.getString(JSON_COURSES_NAME);
					course.imageUrl = courseObject.getString(JSON_COURSES_IMAGEURL);
					// The local image path is looked up by URL in the image database and set on
					// both the course and its ImageEntity.
					course.imagePath = db.findByUrl(course.imageUrl);
					course.image = new ImageEntity();
					course.image.url = course.imageUrl;
					course.image.path = course.imagePath;
					course.lector = courseObject.getString(JSON_COURSES_LECTOR);
					course.instruction = courseObject
							.getString(JSON_COURSES_LECTOR_INSTRU);
					course.price = courseObject.getDouble(JSON_COURSES_PRICE);
					// Only an isBuy value of 1 marks the course as bought.
					course.isBuy = (JSON_RESULT_LIST_ISBUY == courseObject
							.getInt(JSON_COURSES_BUY));

					final JSONObject cateObject = courseObject
							.getJSONObject(JSON_COURSES_CATEGORY);
					final CourseCate cate = new CourseCate();
					cate.courseId = course.courseId;
					cate.cateId = cateObject.getLong(JSON_COURSES_CATEGORY_ID);
					cate.cateName = cateObject.getString(JSON_COURSES_CATEGORY_NAME);
					courseCate.add(cate);
					course.courseCategoryId = cate.cateId;
					course.courseCategoryName = cate.cateName;

					resultList.add(course);
				}
				// Paging is copied back only after every course has parsed, so curPage becomes the
				// page the server says it returned.
				curPage = page.getInt(JSON_PAGE_GRADATION);
				pageSize = page.getInt(JSON_PAGE_SIZE);
				pageCount = page.getInt(JSON_PAGE_SEQUENCE);
			} else {
				fuzzyMessage = obj.getString(JSON_MESSAGE);
			}
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
			isRequestSuccess = false;
			fuzzyMessage = "数据格式错误";
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			isRequestSuccess = false;
			fuzzyMessage = "网络连接错误";
		}
	}

	public boolean isRequestSuccess() {
		return isRequestSuccess;
	}

	public String getFuzzyMessage() {
		return fuzzyMessage;
	}

	/**
	 * Returns the live list that searchOnResult fills, creating an empty one if no reply has been
	 * parsed yet.
	 */
	public List<Course> getResultList() {
		if (null == resultList) {
			resultList = new ArrayList<Course>();
		}
		return resultList;
	}

	/**
	 * The log helpers are gated on the LOG constant; the overloads that take a boolean ignore it
	 * and delegate.
	 */
	public void d(String message) {
		if (LOG) {
			LogUtil.d(TAG, message);
		}
	}

	public void d(String message, boolean showStackTileElement) {
		d(message);
	}

	public void w(String message) {
		if (LOG) {
			LogUtil.w(TAG, message);
		}
	}

	public void w(String message, boolean showStackTileElement) {
		w(message);
	}

	public void e(Exception e) {
		if (LOG) {
			LogUtil.e(TAG, "", e);
		}
	}

	public void e(Exception e, boolean showStackTileElement) {
		e(e);
	}
}
