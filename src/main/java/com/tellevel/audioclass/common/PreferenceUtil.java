package com.tellevel.audioclass.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellevel.audioclass.Application;
import com.tellevel.audioclass.entity.BaseCate;
import com.tellevel.audioclass.entity.UserAgent;

/**
 * The stored user, the first-run flag and the paging state of the course list.
 */
public class PreferenceUtil {
	private static final String USER = "user";
	private static final String SETTING = "setting";
	private static final String KEY_ID = "id";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_PWD = "pwd";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_NAME = "name";
	private static final String KEY_INITED = "inited";
	private static final String KEY_LAST_TIME = "last_time";

	private static SharedPreferences get(String name) {
		return Application.context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Never null: with nobody stored, every field is empty.
	 */
	public static UserAgent getUserAgent() {
		SharedPreferences sp = get(USER);
		UserAgent user = new UserAgent();
		user.userID = sp.getLong(KEY_ID, 0);
		user.account = sp.getString(KEY_ACCOUNT, null);
		user.pwd = sp.getString(KEY_PWD, null);
		user.phone = sp.getString(KEY_PHONE, null);
		user.userName = sp.getString(KEY_NAME, null);
		return user;
	}

	public static void saveUserInfo(UserAgent user) {
		get(USER).edit().putLong(KEY_ID, user.userID).putString(KEY_ACCOUNT, user.account)
				.putString(KEY_PWD, user.pwd).putString(KEY_PHONE, user.phone)
				.putString(KEY_NAME, user.userName).commit();
	}

	/**
	 * Forgets the stored user only.
	 */
	public static void clear() {
		get(USER).edit().clear().commit();
	}

	/**
	 * True once the disclaimer of the first run has been accepted.
	 */
	public static boolean isInited() {
		return get(SETTING).getBoolean(KEY_INITED, false);
	}

	public static void setInited() {
		get(SETTING).edit().putBoolean(KEY_INITED, true).commit();
	}

	public static long getLastTimeCourseList() {
		return get(SETTING).getLong(KEY_LAST_TIME, 0);
	}

	public static void saveLastTimeCourseList(long time) {
		get(SETTING).edit().putLong(KEY_LAST_TIME, time).commit();
	}

	private static String key(ChargeCate charge, BaseCate cate) {
		return charge.getID() + "_" + cate.id;
	}

	/**
	 * -1 until a page of this pair has arrived, so the first request asks for page 0.
	 */
	public static int getCurrentPage(ChargeCate charge, BaseCate cate) {
		return get(SETTING).getInt("page_" + key(charge, cate), -1);
	}

	public static int getPageCount(ChargeCate charge, BaseCate cate) {
		return get(SETTING).getInt("count_" + key(charge, cate), 0);
	}

	public static void saveCatePage(ChargeCate charge, BaseCate cate, int curPage, int pageCount) {
		get(SETTING).edit().putInt("page_" + key(charge, cate), curPage)
				.putInt("count_" + key(charge, cate), pageCount).commit();
	}
}
