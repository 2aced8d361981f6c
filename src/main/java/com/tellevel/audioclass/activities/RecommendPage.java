/*
 * Swipeable page viewer with a button that leads to the login page. Every touch the activity
 * receives goes to a GestureDetector, which calls back into this class as its listener. Only
 * onFling acts: a horizontal swipe of more than 120 pixels moves the ViewFlipper one page forward
 * or back with slide animations. The page button and the back key both open LoginPage and finish
 * this page.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.tellevel.audioclass.R;

public class RecommendPage  extends Activity implements GestureDetector.OnGestureListener {
    private ViewFlipper flipper ;
    private GestureDetector detector;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // The activity itself is the listener, so the detector reports flings to onFling.
       detector = new GestureDetector(this);
        setContentView(R.layout.recommendpage);
        flipper = (ViewFlipper) findViewById(R.id.recommendpage);
        	
    }
    
	/**
	 * Forwards each touch event that reaches the activity to the detector, whose result is
	 * returned as handled or not.
	 */
	public boolean onTouchEvent(MotionEvent me){
		return detector.onTouchEvent(me);
	}

	public void pageClieked(View v) {
		if (v.getId() == R.id.pagebutton) {
			Intent intent = new Intent(RecommendPage.this, LoginPage.class);
			startActivity(intent);
			finish();
		}
	}


	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		boolean result = false;
		
		// Compares start and end x only. For a swipe from x=400 to x=250 the difference is 150, so
		// the next page slides in from the right; from x=250 to x=400 it is -150, so the previous
		// page shows. Any movement within 120 pixels either way changes nothing and returns false.
		if(e1.getX()-e2.getX()>120){
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.layout.left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.layout.left_out));
			flipper.showNext();
			result =true;
		}else if(e1.getX()-e2.getX()<-120){
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.layout.right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.layout.right_out));
			flipper.showPrevious();
			result =true;
		}
		return result;
		
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Back does not return to the previous screen here; it opens LoginPage and closes this one.
	 * Other keys keep their default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this,LoginPage.class);
			startActivity(intent);
			finish();
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
