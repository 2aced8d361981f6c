/*
 * Lets the user pick one of three payment options with radio buttons. OK opens LoginWebView and
 * closes this screen, and cancel only closes it. onClicked takes a View and branches on its id.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.tellevel.audioclass.R;

public class Charges extends Activity  {

	private static final String TAG = "Charges";
	private RadioButton paypalButton;
	private RadioButton phonecardButton;
	private RadioButton personalBankButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charges);
		initView();
		
	}
	//initialize view
	public void initView() {
		// These three buttons are looked up once, here, and onClicked reads their checked state
		// later.
		paypalButton = (RadioButton)findViewById(R.id.paypal_button);
		phonecardButton = (RadioButton)findViewById(R.id.phonecard_button);
		personalBankButton = (RadioButton)findViewById(R.id.personal_bank_button);
		
	}

	public void onClicked(View v) {
		switch (v.getId()) {
		case R.id.ok_button:
			// If no option is checked, OK does nothing and the screen stays open.
			if (paypalButton.isChecked()) {
				/* every payment option currently opens the payment page, LoginWebView */
				Intent intent = new Intent(getApplicationContext(), LoginWebView.class);
				startActivity(intent);
				finish();
			} else if (phonecardButton.isChecked()) {
				Intent intent = new Intent(getApplicationContext(), LoginWebView.class);
				startActivity(intent);
				finish();
			} else if (personalBankButton.isChecked()) {
				Intent intent = new Intent(getApplicationContext(), LoginWebView.class);
				startActivity(intent);
				finish();
			}
			
			break;
	
		case R.id.cancle_button:
			finish();
			break;
		}
	}


}
