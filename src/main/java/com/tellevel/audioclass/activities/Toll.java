package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.database.CourseDBUtil;
import com.tellevel.audioclass.entity.Course;

/**
 * Offers to buy the course of extra "toll", or only its lesson of extra "simple" when there is
 * one. Result reads the choice from idToll and idSimpel, idSimpel being -1 for the whole course.
 */
public class Toll extends Activity {

	private static final String TAG = "Toll";
	public static long idToll;
	public static long idSimpel = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toll);
		idToll = getIntent().getLongExtra("toll", 0);
		idSimpel = getIntent().getLongExtra("simple", -1);
		Course course = CourseDBUtil.getDB().findCourseByCourseId(idToll);
		if (course != null) {
			((TextView) findViewById(R.id.toll_text)).setText(course.name + " "
					+ getString(R.string.course_price, course.price));
		}
		if (idSimpel == -1) {
			findViewById(R.id.linearlayout).setVisibility(View.GONE);
		}
	}

	public void onClicked(View v) {
		switch (v.getId()) {
		case R.id.toll_button:
			idSimpel = -1;
			startActivity(new Intent(this, Charges.class));
			break;
		case R.id.simple_button:
			idSimpel = getIntent().getLongExtra("simple", -1);
			startActivity(new Intent(this, Charges.class));
			break;
		case R.id.textView_back:
			finish();
			break;
		}
	}
}
