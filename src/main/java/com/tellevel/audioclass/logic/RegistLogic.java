/*
 * Handles account registration, using the same request-then-result pattern as LoginLogic. Input
 * checks are delegated to the shared LoginLogic instance, except for the email length check.
 * regist queues command 2 on HttpEngine. registOnResult then records the outcome and, on success,
 * fills the register field that savePwd later writes through PreferenceUtil.
 */
package com.tellevel.audioclass.logic;

import android.os.Message;

import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.http.HttpOrders;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistLogic {
	private static final String TAG = "RegistLogic";

	/**
	 * One shared instance, created on the first getLogic call, so the result state persists across
	 * callers.
	 */
	private static RegistLogic logic = null;
	private final String COMMAND_JASON = "command";
	private final int COMMAND_REGIST_TYPE = 2;
	private final int COMMAND_REGIST_SUCCESS = 0;
	private final String COMMAND_REGIST_EMAIL = "email";
	private final String COMMAND_REGIST_PWD = "password";
	private final String COMMAND_REGIST_PHONE = "phoneNumber";
	private final String COMMAND_RESULT_CODE = "code";
	private final String COMMAND_RESULT_MESSAGE = "message";
	/**
	 * The upper bound that checkEmailLength applies to the part of an email before the @.
	 */
	private final int EMAIL_LENGTH = 20;

	private final String COMMAND_REGIST_RESULT_ID = "userId";
	private final String COMMAND_REGIST_RESULT_EMAIL = "email";
	private final String COMMAND_REGIST_RESULT_PHONE = "phoneNumber";
	private final String COMMAND_REGIST_RESULT_NAME = "userName";
	private final String COMMAND_LOGIN_RESULT_USER = "user";

	private boolean isRegistSuccess;
	private String registMessage;
	private UserAgent register;

	private boolean LOG = true;

	private RegistLogic() {
	}

	public static RegistLogic getLogic() {
		if (logic == null) {
			logic = new RegistLogic();
		}
		return logic;
	}

	/**
	 * These checks reuse the LoginLogic rules, so registration and login accept the same account,
	 * password and phone formats.
	 */
	public boolean checkAccount(String account) {
		return LoginLogic.getLogic().checkAccount(account);
	}

	public boolean checkEmailLength(String email) {
		return email.split("@")[0].length() <= EMAIL_LENGTH;
	}

	public boolean checkPwd(String pwd) {
		return LoginLogic.getLogic().checkPwd(pwd);
	}

	public boolean checkPhone(String phone) {
		return LoginLogic.getLogic().checkPhone(phone);
	}

	/**
	 * 发送注册请求
	 *
	 * @param account
	 * @param pwd
	 * @param phone
	 * @param msg
	 */
	public void regist(String account, String pwd, String phone, Message msg) {
		LogUtil.d(TAG, "regist:account: " + account
				+ " phone: " + phone);
		try {
			JSONObject regist = new JSONObject();
			// Command 2 carries the email, the password passed through Utils.encryptPWD, and the
			// phone number.
			regist.accumulate(COMMAND_JASON, COMMAND_REGIST_TYPE);
			regist.accumulate(COMMAND_REGIST_EMAIL, account);
			regist.accumulate(COMMAND_REGIST_PWD, Utils.encryptPWD(pwd));
			regist.accumulate(COMMAND_REGIST_PHONE, phone);

			HttpEngine.getInstance().addOrders(HttpOrders.REGIST, regist, msg);
		} catch (JSONException e) {
			// Passing force as true logs the failure whatever LOG holds.
			e(e, true);
		} catch (Exception e) {
			e(e, true);
		}
	}

	public void registOnResult(String result) {
		if (result == null) {
			isRegistSuccess = false;
			registMessage = "网络连接错误";
			return;
		}
		try {
			JSONObject regist = new JSONObject(result);
			// Code 0 means success; any other code takes the server's message, and getString
			// throws if that message is absent.
			isRegistSuccess = regist.getInt(COMMAND_RESULT_CODE) == COMMAND_REGIST_SUCCESS;
			if (isRegistSuccess) {
				// On success the message is optional, so a missing one becomes an empty string
				// instead of an error.
				registMessage = regist.optString(COMMAND_RESULT_MESSAGE);
				parseRegistInfo(regist);
			} else {
				registMessage = regist.getString(COMMAND_RESULT_MESSAGE);
			}
		} catch (JSONException e) {
			isRegistSuccess = false;
			registMessage = "数据格式错误";
			e(e);
		}
	}

	/**
	 * Catches its own JSONException, so a bad user object leaves isRegistSuccess true; register is
	 * replaced only once the "user" object is found.
	 */
	private void parseRegistInfo(JSONObject regist) {
		try {
			JSONObject jsonObject = regist
					.getJSONObject(COMMAND_LOGIN_RESULT_USER);
			register = new UserAgent();
			register.userID = jsonObject.getLong(COMMAND_REGIST_RESULT_ID);
			register.account = jsonObject.getString(COMMAND_REGIST_RESULT_EMAIL);
			register.phone = jsonObject.getString(COMMAND_REGIST_RESULT_PHONE);
			register.userName = jsonObject.optString(COMMAND_REGIST_RESULT_NAME);
		} catch (JSONException e) {
			e(e);
		}
	}

	public boolean isRegistSuccess() {
		return isRegistSuccess;
	}

	public String getRegistMessage() {
		return registMessage;
	}

	/**
	 * This needs register to have been built by parseRegistInfo, since it is null before the first
	 * successful registration reply.
	 */
	public void savePwd(String pwd) {
		register.pwd = pwd;
		PreferenceUtil.saveUserInfo(register);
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

	void e(Exception e) {
		e(e, true);
	}

	void e(Exception e, boolean force) {
		if (LOG || force) {
			LogUtil.e(TAG, "", e);
		}
	}
}
