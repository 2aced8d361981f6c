/*
 * Lets a user request a forgotten password by email. The click handler checks the input, shows a
 * progress dialog and sends the request through LoginLogic. The handler receives the reply string,
 * hides the dialog, closes the page on success and shows LoginLogic's message either way.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.logic.LoginLogic;
import com.tellevel.audioclass.utils.Utils;

public class GetPasswordPage extends Activity{

	private static final String TAG = "GetPasswordPage";
	private EditText emailText;
	private String email;
	/** 找回密码请求的 Handler message what */
	private final int GET_PWD_BY_EMAIL = 100;

	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getpassword_page);

		findView();
	}

	private void findView() {
		emailText = (EditText) findViewById(R.id.user_email);
	}

	public void onClicked(View v) {
		switch (v.getId()) {
		case R.id.getPassword:
			email = emailText.getText().toString();
			// Empty input gets a missing-field error, and input that checkAccount rejects gets a
			// format error; only accepted input sends a request.
			if (email == null || "".equals(email)) {
				emailText.setError(getString(R.string.no_input, getString(R.string.username)));
			} else {
				if (LoginLogic.getLogic().checkAccount(email)) {
					//显示对话框
					if (progress == null) {
						// The dialog is created on the first request and reused on later clicks
						// until onDestroy clears it.
						progress = ProgressDialog.show(this, getString(R.string.please_wait), "");
					} else
						progress.show();

					LoginLogic.getLogic().getPwdByEmail(email,
							Message.obtain(handler, GET_PWD_BY_EMAIL));
				} else {
					emailText.setError(getString(
							R.string.format_error, getString(R.string.username)));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Created while the activity is constructed, so replies are handled on the main thread's
	 * looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_PWD_BY_EMAIL:
				getPwdOnResult((String) msg.obj);
				break;
			default:
				break;
			}
		};
	};

	private void getPwdOnResult(String result) {
		// 页面销毁后对话框已被置空
		if (progress != null) {
			progress.cancel();
		}
		LoginLogic.getLogic().getPwdOnResult(result);
		if (LoginLogic.getLogic().isGetPwdSuccess()) {
			// The toast below still shows after finish, because finish only schedules the page's
			// closing.
			finish();
		}
		Utils.showToast(LoginLogic.getLogic().getGetPwdInfo());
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
