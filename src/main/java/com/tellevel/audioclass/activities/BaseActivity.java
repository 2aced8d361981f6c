package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.logic.LoginLogic;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Title: BaseActivity.java Description: base class of the activities with the
 * popup menu, it defines some common operations
 */
public abstract class BaseActivity extends Activity {

	private static final String TAG = "BaseActivity";

	/**
	 * bit flags of the start-up checks, see the CHECK_* constants
	 */
	private int state;

	/**
	 * the initial state
	 */
	private final int CHECK_STATE_INITIAL = 0;

	/**
	 * the internet state
	 */	
	private final int CHECK_INTERNET_AVALIABLE = 1;

	/**
	 * the end state
	 */		
	private final int CHECK_STATE_END = 1 << 3;

	protected final int MENU_COURSE_LIST = 1;

	protected final int MENU_FAVOURITES = 2;

	protected final int MENU_USER_MANAGE = 3;

	protected final int MENU_HISTORY = 4;

	protected final int MENU_ABOUT = 5;

	private PopupWindow mPopupWindow;

	private CheckUserTask checkUserTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this comes before the
		// subclass hook onPreInternet.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// invoke the child classs to do the special preprocess
		onPreInternet(savedInstanceState);
		// onPostExecute of the user check runs on the main thread only after onCreate returns, so
		// this assignment lands before onFinishCheck adds CHECK_STATE_END. Assigning state any
		// later would wipe that bit.
		state = check();
		if ((state & CHECK_INTERNET_AVALIABLE) != CHECK_INTERNET_AVALIABLE) {
			showNetErrorDialog();
		}
		initPopUpMenu();
	}

	/**
	 * show dialog when network error
	 */
	private void showNetErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.exit);
		builder.setMessage(R.string.internet_unavaliable);
		builder.setPositiveButton(R.string.yes, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Only the network bit is set here; the login check completes later through onFinishCheck.
	 */
	private final int check() {
		int flag = 0;
		// network checking
		if (Utils.isNetWorkOk()) {
			flag |= CHECK_INTERNET_AVALIABLE;
		}
		checkUserLogin();
		return flag;
	}

	/**
	 * Reads the stored user agent off the main thread and reports true when its account passes
	 * Utils.isNotNull.
	 */
	private class CheckUserTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			return Utils.isNotNull(getUserAgent().account);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onFinishCheck(result);
		}
	}

	private void checkUserLogin() {
		// The task ignores its parameters; one null fills the varargs.
		checkUserTask = new CheckUserTask();
		checkUserTask.execute(new Integer[] { null });
	}

	/**
	 * Sets CHECK_STATE_END whatever the outcome. Without network neither onResumeInternet nor
	 * logOut runs; with network, a missing account sends the user to LoginPage.
	 */
	private void onFinishCheck(Boolean login) {
		// verify user
		state |= CHECK_STATE_END;
		if ((state & CHECK_INTERNET_AVALIABLE) == CHECK_INTERNET_AVALIABLE) {
			if (login) {
				onResumeInternet();
			} else {
				logOut();
			}
		}
	}

	/**
	 * Finishing keeps this screen off the back stack behind the login page.
	 */
	protected void logOut() {
		LoginLogic.getLogic().logout();
		Intent intent = new Intent();
		intent.setClass(this, LoginPage.class);
		startActivity(intent);
		finish();
	}

	protected UserAgent getUserAgent() {
		return PreferenceUtil.getUserAgent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first onResume after onCreate comes before the user check ends, so updatePage only
		// runs on later resumes. Without network the flag is still set, so later resumes update
		// the page even though onResumeInternet never ran.
		if ((state & CHECK_STATE_END) == CHECK_STATE_END) {
			updatePage();
		}
	}

	/**
	 * called on resume once the user check has finished
	 */
	public abstract void updatePage();

	@Override
	protected void onDestroy() {
		// a check still under way reports to no destroyed screen
		checkUserTask.cancel(false);
		super.onDestroy();
	}

	/**
	 * this method will be invoked before check net work connect status, when
	 * activity is have internet connect implements it
	 */
	public abstract void onPreInternet(Bundle savedInstanceState);

	/**
	 * this method will be invoked after check net work connect status, when
	 * activity is have internet connect implements it
	 */
	public abstract void onResumeInternet();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
		// The options menu gets one placeholder item so that pressing MENU reaches onMenuOpened,
		// where the popup is shown instead of the system panel.
		menu.add("menu");

		return true;
	}

	/**
	 * Shared by all activities of this class and built once per process. It holds only drawable
	 * ids, no views or contexts.
	 */
	private static ArrayList<HashMap<String, Object>> menuData = null;

	private static final int[] LAYOUT_KEYS = new int[] { R.id.item_image };

	/**
	 * Paired by index with LAYOUT_KEYS; "itemImage" must match the key used in initData.
	 */
	private static final String MAP_KEYS [] = new String[] { "itemImage" };

	/**
	 * @describe: 初始化弹出窗口层
	 * @category init popwindow
	 */
	public void initPopUpMenu() {

		// The popup is built once per activity; later calls do nothing.
		if (mPopupWindow == null) {
			initData();
			LayoutInflater holder = (LayoutInflater) getApplication()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			/**
			 * @describe: 弹出布局 @category Popwindow layout
			 */
			LinearLayout popWin = (LinearLayout) holder.inflate(
					R.layout.menu_popwindow, null);
			/**
			 * @describe: 菜单布局 @category Menu layout
			 */
			GridView menuView = (GridView) popWin.findViewById(R.id.menu_grid);
			menuView.setAdapter(new SimpleAdapter(getApplicationContext(),
					menuData, R.layout.grid_menu_item, MAP_KEYS, LAYOUT_KEYS));
			// MENU pressed while the grid has focus closes the popup. Every key, BACK included, is
			// reported as handled here.
			menuView.setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						if (mPopupWindow != null && mPopupWindow.isShowing())
							mPopupWindow.dismiss();
					}
					return true;
				}
			});
			/**
			 * @describe: OncreateOptionsMenu菜单项的跳转-Jump menu item
			 *            @category Menu's jump
			 */
			menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					LogUtil.d(TAG, "class :" + getClass().toString());
					// Grid positions are zero-based and the MENU_* values start at 1, so the entry
					// order in initData must follow these constants. For example, position 2
					// becomes 3, MENU_USER_MANAGE, the account icon.
					switch (position + 1) {
					case MENU_COURSE_LIST:
						 gotoActivity(CourseList.class);
						break;

					case MENU_FAVOURITES:
						gotoActivity(CollectionClip.class);
						break;

					case MENU_USER_MANAGE:
						 gotoActivity(AccountManagementing.class);
						break;

					case MENU_HISTORY:
						 gotoActivity(HistoryRecord.class);
						break;
					case MENU_ABOUT:
						gotoActivity(AboutUs.class);
						break;
					}
				}
			});
			mPopupWindow = new PopupWindow(popWin,
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Focusable so the popup takes key events such as MENU while it is open.
			mPopupWindow.setFocusable(true);
			/**
			 * @describe: 点击popwindow以外的范围，界面消失-Background layout popwindow
			 *            disappear
			 */
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		}
	}

	/**
	 * describe: initial data;
	 */
	private void initData() {

		if (menuData == null) {

			menuData = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> itemCourseList = new HashMap<String, Object>();
			itemCourseList.put("itemImage", R.drawable.course_list_menu);
			menuData.add(itemCourseList);

			HashMap<String, Object> itemFavorites = new HashMap<String, Object>();
			itemFavorites.put("itemImage", R.drawable.favorites_menu);
			menuData.add(itemFavorites);

			HashMap<String, Object> itemAccountManage = new HashMap<String, Object>();
			itemAccountManage.put("itemImage", R.drawable.account_manage_menu);	
			menuData.add(itemAccountManage);
			
			HashMap<String, Object> itemHistory = new HashMap<String, Object>();
			itemHistory.put("itemImage", R.drawable.scan_history_menu);
			menuData.add(itemHistory);
			
			HashMap<String, Object> itemAbout = new HashMap<String, Object>();
			itemAbout.put("itemImage", R.drawable.many_more);
			menuData.add(itemAbout);
		}
	}

	/**
	 * @describe: 当界面内含有控件-When the activity contain the component
	 *            @category Determine whether to have a pop-up window display,
	 *            if yes, press menu-Or press menu display
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		// MENU toggles the popup. Returning false keeps the system options panel closed, so only
		// the popup appears.
		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
		else
			showPopMenu();
		return false;
	}

	/**
	 * @describe: 显示弹出窗口 @category show popwindow
	 */
	public void showPopMenu() {
		// Requires initPopUpMenu to have run, which onCreate does, and getNowParentView to return
		// a view attached to this window.
		mPopupWindow.showAtLocation(getNowParentView(), Gravity.BOTTOM
				| Gravity.RIGHT, 0, 0);
	}

	/**
	 * getactivity NowView
	 * 
	 * @return the view the popup menu is shown in
	 */
	protected abstract View getNowParentView();

	/**
	 * when the menu is clicked, using the methods press BACK close the popwind
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mPopupWindow != null
				&& mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		// The key is still passed on, so BACK both closes the popup and runs the default back
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * jump to target activity, mainly used in menu click event,and used in some
	 * specail case to start other activity
	 * 
	 * @param cla
	 *            target activity to start
	 */
	protected void gotoActivity(Class<? extends Activity> cla) {
		gotoActivity(cla, true);
	}

	/**
	 * jump to target activity, mainly used in menu click event,and used in some
	 * specail case to start other activity
	 * 
	 * @param cla
	 *            target activity to start
	 * @param finish
	 *            the flag for whether to finish current activity, true to
	 *            finish; false to not finish
	 */
	protected void gotoActivity(Class<? extends Activity> cla, boolean finish) {
		// Choosing the entry for the current screen does nothing, not even closing the popup.
		if (!getSonClass().equals(cla)) {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
			Intent intent = new Intent();
			intent.setClass(this, cla);
			startActivity(intent);
			if (finish)
				finish();
		}
	}

	/**
	 * return son class / for our gotoActivity(); to decide the transitive
	 * relation
	 * 
	 * @return the class of the current activity
	 */
	protected abstract Class<? extends Activity> getSonClass();
}
