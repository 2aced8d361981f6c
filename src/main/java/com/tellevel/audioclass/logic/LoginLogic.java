/*
 * Runs the login and password-recovery exchanges with the server and keeps their latest outcome
 * for the caller to read. A request method builds a JSON command and queues it on HttpEngine
 * together with the caller's Message. The caller later passes the raw reply string to the matching
 * ...OnResult method and then reads the success flag and message getters. After a successful login
 * reply, the parsed user sits in the login field until savePwd writes it out through
 * PreferenceUtil.
 */
package com.tellevel.audioclass.logic;

import android.os.Message;

import com.tellevel.audioclass.Application;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.http.HttpOrders;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLogic {
	private static final String TAG = "LoginLogic";

	/**
	 * Created lazily on the first getLogic call and then shared, so the result fields below carry
	 * over between callers.
	 */
	private static LoginLogic logic = null;

	private final String COMMAND_JASON = "command";
	private final int COMMAND_LOGIN_TYPE = 1;
	private final int COMMAND_LOGIN_SUCCESS = 0;
	private final String COMMAND_LOGIN_ACCOUNT = "email";
	private final String COMMAND_LOGIN_PWD = "password";

	private final String COMMAND_LOGIN_RESULT_USER = "user";

	private final String COMMAND_LOGIN_RESULT_ID = "userId";
	private final String COMMAND_LOGIN_RESULT_EMAIL = "email";
	private final String COMMAND_LOGIN_RESULT_PHONE = "phoneNumber";
	private final String COMMAND_LOGIN_RESULT_NAME = "userName";

	private final int COMMAND_GETPWD_TYPE = 4;
	private final String COMMAND_GETPWD_EMAIL = "email";
	private final int COMMAND_GETPWD_SUCCESS = 0;

	private final String COMMAND_RESULT_CODE = "code";
	private final String COMMAND_RESULT_MESSAGE = "message";

	/**
	 * Each ...OnResult call overwrites these, so the getters only reflect the most recent reply of
	 * each kind.
	 */
	private boolean isLoginSuccess = false;
	private boolean isGetPwdSuccess = false;
	/**
	 * Only getPwdMessage is initialised, so getLoginFailInfo returns null until the first login
	 * reply is handled.
	 */
	private String loginMessage, getPwdMessage = "";
	private UserAgent login;

	/**
	 * Because this is true, d and w log even when force is false.
	 */
	private boolean LOG = true;

	private LoginLogic() {
	}

	public static LoginLogic getLogic() {
		if (logic == null) {
			logic = new LoginLogic();
		}
		return logic;
	}

	/**
	 * Accepts 4 to 50 ASCII letters or digits with nothing else, so "abc1" passes and "ab_1" or
	 * "abc" fail.
	 */
	public boolean checkPwd(String pwd) {
		d("checkPwd");
		return Pattern.matches("^[a-zA-Z0-9]{4,50}$", pwd);
	}

	public boolean checkAccount(String account) {
		d("checkAccount: " + account);
		Pattern pattern = Pattern
				.compile("^[a-zA-Z0-9][a-zA-Z0-9_]{0,18}[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
		Matcher matcher = pattern.matcher(account);
		return matcher.matches();
	}

	public boolean checkPhone(String phone) {
		d("checkPhone: " + phone);
		// Requires exactly 11 digits: a 1, then 3, 5 or 8, then nine more digits, so "13812345678"
		// matches and "12812345678" does not.
		Pattern pattern = Pattern.compile("^1[358]\\d{9}$");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

	public void login(String account, String pwd, Message msg) {
		try {
			// This local JSONObject hides the UserAgent field of the same name, so that field is
			// left as it was.
			JSONObject login = new JSONObject();
			login.accumulate(COMMAND_JASON, COMMAND_LOGIN_TYPE);
			login.accumulate(COMMAND_LOGIN_ACCOUNT, account);
			login.accumulate(COMMAND_LOGIN_PWD, Utils.encryptPWD(pwd));

			HttpEngine.getInstance().addOrders(HttpOrders.LOGIN, login, msg);
		} catch (JSONException e) {
			e(e);
		} catch (Exception e) {
			e(e);
		}
	}

	/**
	 * A null result is treated as a failed connection, and a fixed message is stored instead of a
	 * server one.
	 */
	public void loginOnResult(String result) {
		if (result == null) {
			isLoginSuccess = false;
			loginMessage = "网络连接错误";
			return;
		}
		try {
			JSONObject obj = new JSONObject(result);
			// Code 0 counts as success, but a JSONException from parseLoginJson still resets the
			// flag to false below.
			isLoginSuccess = obj.getInt(COMMAND_RESULT_CODE) == COMMAND_LOGIN_SUCCESS;
			if (isLoginSuccess) {
				parseLoginJson(obj);
			} else {
				// getString throws when "message" is absent, and that failure is stored as the
				// data-format error.
				loginMessage = obj.getString(COMMAND_RESULT_MESSAGE);
			}
		} catch (JSONException e) {
			isLoginSuccess = false;
			loginMessage = "数据格式错误";
			e(e);
		}
	}

	/**
	 * Each user field is read with a get... call, so any missing field throws, and loginOnResult
	 * records that as a failure.
	 */
	private void parseLoginJson(JSONObject obj) throws JSONException {
		JSONObject jsonObject = obj.getJSONObject(COMMAND_LOGIN_RESULT_USER);
		login = new UserAgent();
		login.userID = jsonObject.getLong(COMMAND_LOGIN_RESULT_ID);
		login.account = jsonObject.getString(COMMAND_LOGIN_RESULT_EMAIL);
		login.phone = jsonObject.getString(COMMAND_LOGIN_RESULT_PHONE);
		login.userName = jsonObject.getString(COMMAND_LOGIN_RESULT_NAME);
	}

	public boolean isLoginResultSuccess() {
		return isLoginSuccess;
	}

	public String getLoginFailInfo() {
		return loginMessage;
	}

	/**
	 * This needs a prior successful loginOnResult, because login stays null until parseLoginJson
	 * has built it.
	 */
	public void savePwd(String pwd) {
		login.pwd = pwd;
		PreferenceUtil.saveUserInfo(login);
	}

	public void getPwdByEmail(String email, Message msg) {
		JSONObject get = null;
		try {
			get = new JSONObject();
			// Command 4 carries only the email and is queued on HttpEngine under GETPWDBYEMAIL.
			get.accumulate(COMMAND_JASON, COMMAND_GETPWD_TYPE);
			get.accumulate(COMMAND_GETPWD_EMAIL, email);
		} catch (JSONException e) {
			e(e);
		}
		d("get pwd by email:" + get.toString());
		HttpEngine.getInstance().addOrders(HttpOrders.GETPWDBYEMAIL, get, msg);
	}

	public void getPwdOnResult(String result) {
		if (result == null) {
			isGetPwdSuccess = false;
			getPwdMessage = "网络连接错误";
			return;
		}
		try {
			JSONObject obj = new JSONObject(result);
			isGetPwdSuccess = obj.getInt(COMMAND_RESULT_CODE) == COMMAND_GETPWD_SUCCESS;
			if (isGetPwdSuccess) {
				getPwdMessage = Application.context.getString(R.string.password_sendtoemail);
			} else {
				// optString yields an empty string when "message" is missing, so a failure reply
				// without text does not throw here.
				getPwdMessage = obj.optString(COMMAND_RESULT_MESSAGE);
			}
		} catch (JSONException e) {
			e(e);
			isGetPwdSuccess = false;
			getPwdMessage = "数据格式错误";
		}
	}

	public boolean isGetPwdSuccess() {
		return isGetPwdSuccess;
	}

	public String getGetPwdInfo() {
		return getPwdMessage;
	}

	public void logout() {
		PreferenceUtil.clear();
	}

	void d(String msg) {
		d(msg, false);
	}

	void d(String msg, boolean force) {
		if (LOG || force) {
			LogUtil.d(TAG, msg);
		}
	}

	void w(String msg) {
		w(msg, false);
	}

	void w(String msg, boolean force) {
		if (LOG || force) {
			LogUtil.w(TAG, msg);
		}
	}

	/**
	 * Error logging passes force as true, so it runs whatever LOG holds.
	 */
	void e(Exception e) {
		e(e, true);
	}

	void e(Exception e, boolean force) {
		if (LOG || force) {
			LogUtil.e(TAG, "", e);
		}
	}

}
