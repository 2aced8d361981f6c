package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.os.Bundle;

import com.tellevel.audioclass.R;

/**
 * 关于我们
 */
public class AboutUs extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
	}
}
