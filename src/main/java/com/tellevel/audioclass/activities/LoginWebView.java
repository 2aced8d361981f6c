/*
 * Loads a web page in a WebView with JavaScript enabled while a spinner dialog is shown. When the
 * WebChromeClient reports 100% progress, it sends message 1. The handler for that message hides
 * the dialog and sets isflag. From then on, a touch-down on the page opens Result and finishes
 * this activity.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tellevel.audioclass.R;

public class LoginWebView extends Activity implements View.OnTouchListener{
	private WebView loginWeb;
	private String loginUrl = "http://www.baidu.com";
	/**
	 * Stays false until the page has reported full load progress.
	 */
	private boolean isflag;
	private ProgressDialog progressDialog;
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
				case 1:
					progressDialog.hide();
					isflag = true;
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		init();
		loginWeb.loadUrl(loginUrl);
		loginWeb.setOnTouchListener(this);
	}

	@Override
	protected void onDestroy() {
		// progressDialog is created in init during onCreate, so it exists here.
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void init() {
		loginWeb = (WebView) findViewById(R.id.login_web_view);
		WebSettings webSetting = loginWeb.getSettings();
		webSetting.setJavaScriptEnabled(true);
		loginWeb.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		loginWeb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				Log.d("TAG", "progress:" + progress);
				// A progress of 100 means the page has finished loading, and that unlocks the
				// touch hand-off.
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("数据载入中，请稍候！");
		// The spinner is shown before loadUrl is called in onCreate.
		progressDialog.show();
	}

	public void loadurl(final WebView view, final String url) {
		view.loadUrl(url);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			if(isflag){
				Intent intent = new Intent(getApplicationContext(),Result.class);
				startActivity(intent);
				finish();
			}
			break;
		}
		// Returning false leaves the touch for the WebView to handle as usual.
		return false;
	}
}
