/*
 * Main menu page with an ad gallery. onCreate registers handler with UIEvent and asks
 * GetAdvertisementInfoLogic for the ad list. The GET_AD_INFO reply goes to updateAdData, which
 * fills adInfolist, sets up the gallery adapter and listeners, or shows a fallback text when there
 * are no ads. AdAdapter shows a local bitmap when the file at ad.image.path can be loaded;
 * otherwise it starts a download and shows a loading image, and a DOWNLOAD_FINISH message redraws
 * the gallery. The menu handlers open other pages through gotoActivity. The back key asks before
 * exit stops HttpEngine and ImageDownLoad. onRestart sends the user to LoginPage when no account
 * is stored.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.common.UIEvent;
import com.tellevel.audioclass.database.CourseDBUtil;
import com.tellevel.audioclass.entity.AdInfo;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.logic.GetAdvertisementInfoLogic;
import com.tellevel.audioclass.utils.ImageDownLoad;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;
import com.tellevel.audioclass.widget.AnimateGallery;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowPage extends BaseActivity {

	private static final String TAG = "ShowPage";

	/**
	 * The what code for the ad reply; it shares a switch with ImageDownLoad.DOWNLOAD_FINISH, so
	 * the two values must differ.
	 */
	private static final int GET_AD_INFO = 30;

	private AnimateGallery animateGallery;

	/**
	 * Set by updateAdData and read by AdAdapter and both gallery listeners, which index it by
	 * gallery position.
	 */
	private List<AdInfo> adInfolist;

	private Dialog exitDialog;

	private TextView imgText;

	private TextView adText;

	/**
	 * One handler serves both the ad-list reply and the download-finished notice.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_AD_INFO:
					updateAdData(msg);
					break;
				// image download finished
				case ImageDownLoad.DOWNLOAD_FINISH:
					String url = msg.getData().getString("url");
					LogUtil.d(TAG, "URL[" + url + "] is download finish!");
					// Redraws every item, so getView tries again to load the image from its local
					// path and replaces the loading image once that works.
					animateGallery.getAdapter().notifyDataSetChanged();
					break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showpage);
		
		UIEvent.getInstance().register(handler);
		initData();
		animateGallery = (AnimateGallery) findViewById(R.id.viewflipper);
		imgText = (TextView) findViewById(R.id.viewflipper_textPage);
		adText = (TextView) findViewById(R.id.viewflipper_text);
		adText.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	public void initData() {

		GetAdvertisementInfoLogic adLogic = new GetAdvertisementInfoLogic();
		// The message carries what GET_AD_INFO, so the reply is routed to updateAdData.
		Message msg = handler.obtainMessage(GET_AD_INFO);
		adLogic.sendLoadMessage(msg);

	}

	private void showExitDialog() {
		// Built once and reused; the isShowing check stops a second back press from showing it
		// twice.
		if (exitDialog == null) {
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
			exitDialog = builder.create();
			exitDialog.setOwnerActivity(this);
		}
		if (!exitDialog.isShowing()) {
			exitDialog.show();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs when the page comes back into view; an empty stored account stops pending HTTP work
		// and goes to LoginPage.
		if (Utils.isNull(PreferenceUtil.getUserAgent().account)) {
			HttpEngine.getInstance().stop();
			gotoActivity(LoginPage.class);
		}

	}

	/**
	 * Network work stops before the page finishes; the image downloader is shut down last.
	 */
	private void exit() {
		HttpEngine.getInstance().stop();
		finish();
		ImageDownLoad.getInstance().exit();
	}

	public void onPreInternet(Bundle savedInstanceState) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onResumeInternet() {

	}

	public void courselist(View v) {

		if (v.getId() == R.id.courseliststart) {
			gotoActivity(CourseList.class, false);
		}

	}

	public void favoritesmenu(View v) {

		if (v.getId() == R.id.favoritesmenustart) {
			gotoActivity(CollectionClip.class, false);
		}

	}

	public void accountmanagemenu(View v) {

		if (v.getId() == R.id.accountmanagemenustart) {
			gotoActivity(AccountManagementing.class, false);
		}

	}

	public void scanhistory_menu(View v) {

		if (v.getId() == R.id.scanhistory_menustart) {
			gotoActivity(HistoryRecord.class, false);
		}

	}

	public void aboutUs(View v) {

		if (v.getId() == R.id.aboutus_menustart) {
			gotoActivity(AboutUs.class, false);
		}

	}

	public void updatePage() {
	}

	protected View getNowParentView() {
		return animateGallery;
	}

	protected Class<? extends Activity> getSonClass() {
		return getClass();
	}

	@Override
	protected void onDestroy() {

		
		super.onDestroy();
		CourseDBUtil.getDB().closeDB();

	}

	private void updateAdData(Message msg) {
		GetAdvertisementInfoLogic adLogic = new GetAdvertisementInfoLogic();
		LogUtil.d(TAG,"***************** Message:[" + msg + "]");
		adInfolist = adLogic.messageOperation(msg);
		// A null or empty list shows the fallback text and hides the gallery; the next block runs
		// only for a non-empty list.
		if (adInfolist == null || adInfolist.size() == 0) {
			imgText.setVisibility(View.VISIBLE);
			animateGallery.setVisibility(View.INVISIBLE);
		}
		LogUtil.d(TAG,"***************** adInfolist:[" + adInfolist + "]");
		if (adInfolist != null && adInfolist.size() > 0) {
			animateGallery.setAdapter(new AdAdapter());
			// Starts in the middle of the list: 5 ads select index 2, and 4 ads also select index
			// 2.
			animateGallery.setSelection(adInfolist.size() / 2);

			animateGallery
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {

							// position indexes adInfolist directly, because the adapter maps
							// positions one-to-one.
							gotoCourse(adInfolist.get(position));
						}
					});

			animateGallery
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Shows the selected ad's description in the scrollable text under the
							// gallery.
							adText.setText(adInfolist.get(position).pbdescribe);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}
	}

	/**
	 * Only courseId is set on the new Course; CourseLogic.formatDetailData puts the detail data
	 * into the intent for CourseDetail.
	 */
	public void gotoCourse(AdInfo adInfo) {
		Intent intent = new Intent(this, CourseDetail.class);
		Course course = new Course();
		course.courseId = adInfo.bookId;
		CourseLogic.getLogic().formatDetailData(intent, course);
		startActivity(intent);
	}

	private class AdAdapter extends BaseAdapter {

		/**
		 * Reflected placeholder built on first need and shared by every position still waiting for
		 * its image; it is never put in map.
		 */
		private Bitmap loading;
		/**
		 * Holds reflected bitmaps weakly by position, so the garbage collector can reclaim them; a
		 * cleared entry is rebuilt from the file.
		 */
		Map<Integer, WeakReference<Bitmap>> map = new HashMap<Integer, WeakReference<Bitmap>>();

		@Override
		public int getCount() {
			return adInfolist.size();
		}

		@Override
		public Object getItem(int position) {

			return adInfolist.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AdInfo ad = adInfolist.get(position);
			if (convertView == null) {

				convertView = LayoutInflater.from(ShowPage.this).inflate(
						R.layout.adimage, parent, false);
			}
			Bitmap bitmap = null;
			// cached reflected images are used as they are
			if (map.get(position) == null
					|| (bitmap = map.get(position).get()) == null) {
				// Loads the local file scaled to 480; a null result means the image is not on disk
				// yet.
				bitmap = Utils.getCompressBitmap(ad.image.path, 480);
				if (bitmap == null) {
					// Downloads at 480 by 480 into ad.image; the placeholder is not cached, so
					// each later getView for this position tries the file again.
					ImageDownLoad.getInstance().downloadImage(ad.picUrl, 480, 480,
							ad.image);
					if (loading == null) {
						BitmapDrawable drawable = (BitmapDrawable) getResources()
								.getDrawable(R.drawable.loading);
						loading = Utils.createReflectedImages(drawable.getBitmap(),
								0.2f, 0);
					}
					bitmap = loading;
				} else {
					Bitmap temp = bitmap;
					// Adds a 0.2 reflection; the source bitmap is then recycled because only the
					// reflected copy is shown and cached.
					bitmap = Utils.createReflectedImages(bitmap, 0.2f, 0);
					temp.recycle();
					map.put(position, new WeakReference<Bitmap>(bitmap));
				}
			}

			((ImageView) convertView).setImageBitmap(bitmap);
			return convertView;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back never finishes the page directly; it only opens the confirmation dialog.
			showExitDialog();
			return true;
		}
		return true;

	}
}
