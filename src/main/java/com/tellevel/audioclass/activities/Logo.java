/*
 * Launch screen that decides where the app starts. It checks the network first; without it, a
 * dialog offers the wireless settings, and the result comes back through onActivityResult. On the
 * first run it shows the disclaimer dialog and closes when that dialog is dismissed. Otherwise a
 * worker thread fills the progress bar over about five seconds and then calls login, which either
 * opens LoginPage or sends the stored credentials to LoginLogic. The LoginLogic reply comes back
 * to handler, which opens ShowPage or LoginPage. The back key only sets exit, which stops
 * gotoLogin and gotoMain from starting anything; both still finish this page.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.dialog.LogoDialog;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.logic.LoginLogic;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

/**
 * 简介：应用启动时的logo页
 */
public class Logo extends Activity {

	private static final String TAG = "logo";
	/**
	 * Created only on the first run, when PreferenceUtil reports the app is not yet inited; its
	 * dismiss listener finishes this page, and onDestroy dismisses it if still showing.
	 */
	private Dialog copyrightDialog = null;
	/**
	 * Built lazily by showNetErrorDialog and then reused, so onActivityResult can show the same
	 * dialog again.
	 */
	private Dialog checknetDialog = null;
	private final int REQUEST_CODE = 100;
	private final int LOGIN_MSG = 2;
	/**
	 * The settings button sets this to true before it dismisses the dialog, so the dismiss
	 * listener does not finish the page; onActivityResult clears it.
	 */
	private boolean isOnSetNet = false;
	private boolean exit = false;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		progressBar = (ProgressBar)findViewById(R.id.loading_progress_bar);
		// The network check comes before the first-run check, so the disclaimer never shows while
		// offline.
		if(!Utils.isNetWorkOk()) {
			showNetErrorDialog();
		} else if(!PreferenceUtil.isInited()) {
			copyrightDialog = new LogoDialog(this);
			copyrightDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			copyrightDialog.show();
		} else {
			new Thread(){
				public void run() {
					try {
						// Steps 0 to 9, 500 ms apart, take about 5 seconds before login runs.
						for(int i=0;i<10;i++) {
							progressBar.setProgress(i);
							sleep(500);
						}
					} catch (InterruptedException e) {
						LogUtil.e(TAG, "", e);
					} finally {
						// Placed in finally so login still runs if the sleep is interrupted; login
						// runs on this worker thread, but the reply is handled on the handler's
						// thread.
						login();
					}
				};
			}.start();
			
		}
	}

	@Override
	protected void onDestroy() {
		if (copyrightDialog != null && copyrightDialog.isShowing()) {
			copyrightDialog.dismiss();
		}
		copyrightDialog = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cleared first so that a later dismissal of the net dialog finishes the page again. This
		// runs for any request code. With the network back, the page starts over as on launch:
		// the disclaimer on the first run, else auto-login.
		isOnSetNet =false;
		if(!Utils.isNetWorkOk()) {
			showNetErrorDialog();
		} else {
			recreate();
		}
	}

	private void login() {
		UserAgent ua = PreferenceUtil.getUserAgent();
		// Auto-login needs both a stored account and a stored password; if either is missing, the
		// user goes to the login page.
		if (Utils.isNotNull(ua.account) && Utils.isNotNull(ua.pwd)) {
			// The message targets handler with what LOGIN_MSG; handler reads its obj as the reply
			// string.
			LoginLogic.getLogic().login(ua.account, ua.pwd,
					Message.obtain(handler, LOGIN_MSG));
		} else {
			gotoLogin();
		}
		
	}

	private void gotoLogin() {
		Intent intent = new Intent(Logo.this,LoginPage.class);
		// After a back press the next page is not started, but finish still runs, so the app
		// closes.
		if (!exit) {
			startActivity(intent);
		}
		finish();

	}

	private void gotoMain() {
		Intent intent = new Intent(Logo.this,ShowPage.class);
		if (!exit) {
			startActivity(intent);
		}
		finish();
	}

	private void showNetErrorDialog() {
		if (checknetDialog == null) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.net_unuseable);
			ab.setPositiveButton(R.string.set_net, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isOnSetNet = true;
					dialog.dismiss();
					Intent it = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					startActivityForResult(it, REQUEST_CODE);
				}
			});
			// A null listener still dismisses the dialog; isOnSetNet is false then, so the dismiss
			// listener finishes the page.
			ab.setNegativeButton(R.string.exit_app, null);
			checknetDialog = ab.create();
			// Not cancelable, so the back key cannot close the dialog and the user must pick one
			// of the two buttons.
			checknetDialog.setCancelable(false);
			checknetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!isOnSetNet) {
						finish();
					}
				}
			});
		}
		checknetDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and does not finish the page; startup continues, and exit only
		// stops the next page from opening.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LOGIN_MSG:
					// loginOnResult parses the reply first; the success check and the fail text
					// both read the state it leaves in LoginLogic.
					LoginLogic.getLogic().loginOnResult((String) msg.obj);
					if(!LoginLogic.getLogic().isLoginResultSuccess()) {
						Utils.showToast(LoginLogic.getLogic().getLoginFailInfo());
						gotoLogin();
					} else {
						gotoMain();
					}
					break;
			}
		}
	};
}
