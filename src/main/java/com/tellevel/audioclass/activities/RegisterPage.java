/*
 * Registration form for email, password, confirmation and an optional phone number. The click
 * handler requires the agreement box to be ticked, then validates the fields in order and stops at
 * the first failure, marking that field with an error and focusing it. When every check passes, it
 * shows a progress dialog and passes the values to RegistLogic with a message aimed at handler.
 * The reply string then reaches registOnResult, which hides the progress dialog, lets RegistLogic
 * parse the reply, and then either saves the password and closes the page or shows the failure
 * text.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.dialog.RegisterContentDialog;
import com.tellevel.audioclass.logic.RegistLogic;
import com.tellevel.audioclass.utils.Utils;

public class RegisterPage extends Activity {

	private static final String TAG = "RegisterPage";

	private final int REGIST_JSON = 103;
	private EditText telephoneNumberText;
	private EditText passwordText;
	private EditText emailText;
	private EditText againPasswordText;
	private CheckBox agreeCheckBox;
	private Button sureButton;
	private Dialog dialog;

	/**
	 * These four values are filled in by validate; onClicked sends three of them to RegistLogic,
	 * and password is kept so it can be saved once the reply reports success.
	 */
	private String telephoneNumber;
	private String password;
	private String email;
	private String againPassword;

	/**
	 * Created on the first submit and reused on later ones; registOnResult only hides it.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.regist_page);
		findView();
	}

	private void findView() {
		telephoneNumberText = (EditText) findViewById(R.id.d_nickname);
		passwordText = (EditText) findViewById(R.id.d_password);
		againPasswordText = (EditText) findViewById(R.id.d_surepassword);
		emailText = (EditText) findViewById(R.id.d_emial);
		agreeCheckBox = (CheckBox) findViewById(R.id.disclaimerChecBox);
		sureButton = (Button) findViewById(R.id.d_surebutton);
	}

	public void onClicked(View v) {
		// The agreement box is checked before anything else, so no field errors show until the
		// terms are accepted.
		if (!agreeCheckBox.isChecked()) {
			Utils.showToast(R.string.unread_regist_treaty);
		} else if (validate()) {
			if (progress == null) {
				progress = ProgressDialog.show(this,
						getString(R.string.please_wait), "");
			} else {
				progress.show();
			}
			RegistLogic.getLogic().regist(email, password, telephoneNumber,
					Message.obtain(handler, REGIST_JSON));
		}
	}

	/**
	 * Returns true only when every check passes; each failure sets an error on one field and
	 * returns at once. The order is email (empty, format, length), password (empty, format),
	 * confirmation (empty, format, equality), then phone.
	 */
	private boolean validate() {
		
		email = emailText.getText().toString();
		if (Utils.isNull(email)) {
			emailText.setError(getString(R.string.no_input, 
					getString(R.string.username)));
			emailText.requestFocus();
			return false;
		}
		RegistLogic logic = RegistLogic.getLogic();
		if(!logic.checkAccount(email)) {
			emailText.setError(getResources().getString(R.string.email_format_error));
			emailText.requestFocus();
			return false;
		}
		if(!logic.checkEmailLength(email)) {
			emailText.setError(getString(R.string.email_length));
			emailText.requestFocus();
			return false;
		}
		password = passwordText.getText().toString();
		if (Utils.isNull(password)) {
			passwordText.setError(getString(R.string.no_input, 
					getString(R.string.password)));
			passwordText.requestFocus();
			return false;
		}
		if(!logic.checkPwd(password)) {
			passwordText.setError(getString(R.string.pwd_format));
			passwordText.requestFocus();
			return false;
		}
		againPassword = againPasswordText.getText().toString();
		if (Utils.isNull(againPassword)) {
			againPasswordText.setError(getString(R.string.no_input, 
					getString(R.string.confirm_pwd)));
			againPasswordText.requestFocus();
			return false;
		}
		if(!logic.checkPwd(againPassword)) {
			againPasswordText.setError(getString(R.string.pwd_format));
			againPasswordText.requestFocus();
			return false;
		}
		// Example: "abc123" and "abc124" can both pass checkPwd, but they differ, so the error
		// goes on the confirmation field.
		if (!password.equals(againPassword)) {
			againPasswordText.setError(getText(R.string.password_is_not_equals));
			againPasswordText.requestFocus();
			return false;
		}
		telephoneNumber = telephoneNumberText.getText().toString();
		// The phone number is optional; an empty field skips the format check, and only a
		// filled-in value must pass checkPhone.
		if(Utils.isNotNull(telephoneNumber) && !logic.checkPhone(telephoneNumber)) {
			telephoneNumberText.setError(getString(R.string.format_error, 
					getString(R.string.telephone_number)));
			telephoneNumberText.requestFocus();
			return false;
		}

		return true;
	}

	public void showContent(View view) {
		// Built once, with the checkbox and sure button passed in, and reused on each later call.
		if (dialog == null) {
			dialog = new RegisterContentDialog(this,
					agreeCheckBox, sureButton);
		}
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();
		if (progress != null)
			progress.dismiss();
		progress = null;
		dialog = null;
	}

	private void registOnResult(String jsonStr) {
		if (progress != null) {
			// Hidden rather than dismissed, so onClicked can show the same dialog again after a
			// failed attempt.
			progress.hide();
		}
		RegistLogic logic = RegistLogic.getLogic();
		logic.registOnResult(jsonStr);
		if (logic.isRegistSuccess()) {
			// The password is saved only after a successful reply; on failure, RegistLogic's
			// message is shown and the form stays open for another try.
			logic.savePwd(password);
			finish();
		} else {
			Utils.showToast(logic.getRegistMessage());
		}
	}

	/**
	 * Every message is treated as a registration reply, whatever its what code; obj must hold the
	 * reply string.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			registOnResult((String) msg.obj);
		}
	};
}
