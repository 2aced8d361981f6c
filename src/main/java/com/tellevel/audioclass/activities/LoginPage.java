/*
 * Collects an account and password, validates them, and sends them to LoginLogic together with a
 * Message aimed at this activity's handler. When the result comes back, handleMessage passes
 * msg.obj to loginOnResult. That method clears the in-flight flag, hides the progress dialog and
 * has LoginLogic parse the result. On success it saves the password and opens the course page;
 * otherwise it shows the failure text. The Back key asks before exiting, and exiting stops
 * HttpEngine before finishing.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.logic.LoginLogic;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

public class LoginPage extends Activity {
	private static final String TAG = "Login";//Debug
	
	/**
	 * The Message what-code that handleMessage routes to loginOnResult.
	 */
	private static final int LOGIN_JASON = 2;
    /**
     * True while a login request is waiting for its result. login sets it and loginOnResult clears
     * it.
     */
    private boolean isLogin = false;
	private EditText usernameText;
	private EditText passwordText;
	
	/**
	 * Kept from the click so savePwd can store it once login succeeds.
	 */
	private String password;
	
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as window features must be.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_page);
		findView();
	}

	@Override
	protected void onRestart() {
		// If a stored account is not empty, the user goes straight to ShowPage and this activity
		// finishes.
		super.onRestart();
		// 如果用户登录过立即跳转到课程页面
		if (Utils.isNotNull(PreferenceUtil.getUserAgent().account))
			gotoCourse();
	}
	
	// 查找控件
	private void findView() {
		usernameText = (EditText) findViewById(R.id.editname);
		passwordText = (EditText) findViewById(R.id.editpassword);
	}

	// 登录
	public void onLoginClick(View v) {
		String userName = usernameText.getText().toString();
		password = passwordText.getText().toString();
		// The network login starts only after every field check passes.
		if (validate(userName, password)) {
			login(userName, password);
		}
	}
	
	//注册
	public void onRegistClick(View view) {
		gotoActivity(RegisterPage.class, false);
	}
	
	// 联网登陆
	private void login(String account, String pwd) {
		// Extra taps are ignored until the current request's result arrives.
		if (!isLogin) {
			isLogin = true;
			// 显示提示对话框
			showLoginDialog();

			// The message has handler as its target and LOGIN_JASON as its what-code.
			// handleMessage casts its obj to the result String.
			LoginLogic.getLogic().login(account, pwd, Message.obtain(handler, LOGIN_JASON));
		}
	}
	
	// 登陆时进度条
	private void showLoginDialog() {
		// The dialog is built once and reused by later logins.
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setTitle(R.string.logoing_title);
			progress.setMessage(getString(R.string.logoing));
			progress.setCancelable(false);
			progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					// The dialog cannot be cancelled, and this listener consumes only the search
					// key.
					return keyCode == KeyEvent.KEYCODE_SEARCH;
				}
			});
		}
		progress.show();
	}
	
	// 输入验证
	private boolean validate(String userName, String password) {
		// Checks the account's presence, the account format, the password's presence and the
		// password format, in that order. The first failure marks that field, focuses it and
		// returns false.
		boolean ret = false;
		if (Utils.isNull(userName)) {
			usernameText.setError(getString(R.string.no_input,getString(R.string.username)));
			usernameText.requestFocus();
		} else if (!LoginLogic.getLogic().checkAccount(userName)) {
			usernameText.setError(getString(R.string.email_format_error));
			usernameText.requestFocus();
		} else if (Utils.isNull(password)) {
			passwordText.setError(getString(R.string.no_input,getString(R.string.password)));
			passwordText.requestFocus();
		} else if (!LoginLogic.getLogic().checkPwd(password)) {
			passwordText.setError(getString(R.string.format_error,getString(R.string.password)));
			passwordText.requestFocus();
		} else {
			ret = true;
		}
		return ret;
	}

	// 找回用户密码
	public void getPassword(View v) {
		Intent intent = new Intent(this, GetPasswordPage.class);
		startActivity(intent);
	}

	/*****************************
	 * 函数: dispatchKeyEvent
	 * 功能：屏蔽搜索键
	 ****************************/
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The search key is swallowed before any view or dialog sees it.
		if (KeyEvent.KEYCODE_SEARCH == event.getKeyCode()) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/*****************************
	 * 函数: onKeyDown
	 * 功能：消费返回键
	 ****************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit confirmation instead of leaving the screen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 功能: 请求退出对话框
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.exit);
		builder.setMessage(R.string.exit_prompt);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	
	// 退出应用程序
	private void exit() {
		// Stops the shared network engine before this activity finishes.
		HttpEngine.getInstance().stop();
		finish();
	}

	// 跳转到某个界面
	private void gotoActivity(Class<? extends Activity> target, boolean finish) {
		Intent intent = new Intent(this, target);
		startActivity(intent);
		if (finish) {
			finish();
		}
	}

	// 跳转到课程页面
	private void gotoCourse() {
		gotoActivity(ShowPage.class, true);
	}

	// 联网返回消息处理
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_JASON:
				loginOnResult((String) msg.obj);
				break;
			}
		}
	};

	// 登陆返回结果处理
	private void loginOnResult(String result) {
		// Cleared first so that a failed login can be retried.
		isLogin = false;
		LogUtil.d(TAG, "login result: " + result);
		if (progress != null) {
			// Uses hide rather than dismiss so the dialog can be shown again. onDestroy dismisses
			// it.
			progress.hide();
		}
		LoginLogic.getLogic().loginOnResult(result);

		if (LoginLogic.getLogic().isLoginResultSuccess()) {
			LoginLogic.getLogic().savePwd(password);
			
			// 登陆成功跳转到课程页面
			gotoCourse();
		} else {
			Utils.showToast(LoginLogic.getLogic().getLoginFailInfo());
		}
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	// 清空密码
    	passwordText.setText("");
    }

	@Override
	protected void onDestroy() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		super.onDestroy();
	}
}
