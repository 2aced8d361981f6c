/*
 * Shows a line of text naming a course and lets the user close the screen. It reads Toll.idSimpel
 * and Toll.idToll, looks up the course by Toll.idToll through CourseDBUtil, and puts the course
 * name into one of two format strings. The return button finishes the page.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.database.CourseDBUtil;
import com.tellevel.audioclass.entity.Course;

public class Result extends Activity{
	
	private static final String TAG = "Result";
	public  TextView textId;
	Course course;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);
		textId=(TextView) findViewById(R.id.simple_text);
		// A value of -1 picks the result_id_toll text and any other value picks result_id_simple;
		// both branches look up the course by Toll.idToll.
		if(Toll.idSimpel == -1){
			
			String temp = getResources().getString(R.string.result_id_toll);
			course  = CourseDBUtil.getDB().findCourseByCourseId(Toll.idToll);
			textId.setText(String.format(temp, course.name));
		}else{
			String temp = getResources().getString(R.string.result_id_simple);
			course  = CourseDBUtil.getDB().findCourseByCourseId(Toll.idToll);
			textId.setText(String.format(temp, course.name));
		}
		
		}

	public void onClicked(View view) {
		switch(view.getId()) {
    	case R.id.return_button:
    		finish();
    		break;
    	}
	}
}
