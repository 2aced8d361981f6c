/*
 * Lists courses filtered by two category lists held in HandleDrawer panels: cost categories from
 * CourseLogic.getCostCate and course categories fetched from the server. onResumeInternet shows
 * the cached courses and asks for the course categories, and the COURSE_CATE_JSON reply fills the
 * second list, hooks both click listeners and asks for the first page. Each COURSE_LIST_JSON reply
 * is parsed in an AsyncTask, after which the list is rebuilt from CourseLogic's cache for the
 * selected pair of categories. Scrolling to the bottom asks for the next page, and the exit flag
 * keeps late replies from touching the views.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.ChargeCate;
import com.tellevel.audioclass.common.UIEvent;
import com.tellevel.audioclass.dialog.SearchDialog;
import com.tellevel.audioclass.entity.BaseCate;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.logic.FuzzySearcLogic;
import com.tellevel.audioclass.utils.ImageDownLoad;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.util.ArrayList;

import jh.widget.HandleDrawer;

public class CourseList extends BaseActivity {

	private ListView costCategory, courseCategory, courseList;

	private ProgressBar progressBar;

	/**
	 * Both drawers are closed when a course is opened.
	 */
	private HandleDrawer chargeHandleDrawer, courseHandleDrawer;

	/**
	 * Receives request replies and download messages; created in initData and registered with
	 * UIEvent in onCreate.
	 */
	private Handler courseHandler;

	private static final String TAG = "CourseList";

	/**
	 * Message codes for the category reply and the course-list reply.
	 */
	private final int COURSE_CATE_JSON = 104, COURSE_LIST_JSON = 105;

	public static final int UPDATE_COURSE_LIST1 = 106;

	private FilterAdapter courseAdapter;

	private int curCostCate = 0; // 记录当前收费分类的位置
	/**
	 * Position of the selected course category; both positions start at 0 and are reset by
	 * initData.
	 */
	private int curCourseCate = 0;

	/**
	 * 标识是否结束该活动的变量
	 */
	private boolean exit = false;

	private SearchDialog searchDialog;
	/**
	 * If a filtered cache holds fewer than this many courses, setOverlapSeclected asks for another
	 * page.
	 */
	private final int DIS_LIMIT = 5;
	private boolean haveSetOnScroll = false;
	/**
	 * Guards against overlapping page requests; set in requestNewPage and cleared in
	 * onPostExecute.
	 */
	private boolean isRequestCourseList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIEvent.getInstance().register(courseHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		UIEvent.getInstance().remove(courseHandler);
	}

	private void initView() {
		initCostSpinner();
		initCourseSpinner();
		initListView();
		// The progress bar is found last and shown until a non-empty list arrives.
		progressBar = (ProgressBar) findViewById(R.id.courselist_list_progress);
	}

	private void initCostSpinner() {
		chargeHandleDrawer = (HandleDrawer) findViewById(R.id.courselist_cost_category);
		costCategory = (ListView) findViewById(R.id.cost_category_slide_content);
		costCategory.setAdapter(new EntityAdapter(this, CourseLogic.getLogic().getCostCate(),
				R.layout.course_cate_item));
	}

	private void initCourseSpinner() {
		courseCategory = (ListView) findViewById(R.id.course_category_slide_content);
		courseHandleDrawer = (HandleDrawer) findViewById(R.id.courselist_course_category);
	}

	private void initListView() {
		courseAdapter = new FilterAdapter(this, new ArrayList<Course>());
		courseList = (ListView) findViewById(R.id.courselist_list);
		courseList.setAdapter(courseAdapter);
	}

	private void onCostCateSelected(int position) {
		// A tap on the category already selected changes nothing.
		if (curCostCate != position) {
			curCostCate = position;
			setOverlapSeclected();
		}
	}

	private void onCourseCateSelected(int position) {
		if (curCourseCate != position) {
			curCourseCate = position;
			setOverlapSeclected();
		}
	}

	private void setOverlapSeclected() {
		// Nothing happens until the course categories have arrived, since both item lookups need
		// them. Example: 3 cached courses for the pair is below DIS_LIMIT, so another page is
		// requested.
		if (courseCategory.getCount() != 0) {
			// Jumps back to the top because the rows are replaced.
			courseList.setSelection(0);
			courseAdapter.setCourseList(CourseLogic.getLogic().getCacheCourseList(
					(ChargeCate) costCategory.getItemAtPosition(curCostCate),
					(BaseCate) courseCategory.getItemAtPosition(curCourseCate)));
			if (courseAdapter.getCourseList().size() < DIS_LIMIT) {
				requestNewPage();
			}
			setChecked();
		}
	}

	private void setChecked() {
		((EntityAdapter) costCategory.getAdapter()).setCheckedPosition(curCostCate);
		((EntityAdapter) courseCategory.getAdapter()).setCheckedPosition(curCourseCate);
	}

	private void onListClicked(int which) {

		Course c = courseAdapter.getCourseList().get(which);
		Intent i = new Intent();
		i.setClass(this, CourseDetail.class);
		// The chosen course goes to CourseDetail through CourseLogic.formatDetailData.
		CourseLogic.getLogic().formatDetailData(i, c);
		startActivity(i);
		if (chargeHandleDrawer.isOpened()) {
			chargeHandleDrawer.toggle();
		}
		if (courseHandleDrawer.isOpened()) {
			courseHandleDrawer.toggle();
		}
	}

	@Override
	public void onPreInternet(Bundle savedInstanceState) {
		setTitle(R.string.courselist_title);
		setContentView(R.layout.course_list);
		// State is reset and courseHandler created before the views are bound.
		initData();
		initView();
	}

	private void initData() {
		curCostCate = 0;
		curCourseCate = 0;
		haveSetOnScroll = false;
		isRequestCourseList = false;

		exit = false;
		courseHandler = new CourseHandler();
	}

	@Override
	public void onResumeInternet() {
		// The progress bar is hidden only if the cache already holds courses; no page is asked for
		// until the categories reply.
		courseAdapter.setCourseList(CourseLogic.getLogic().getCacheCourseList());
		if (courseAdapter.getCourseList().size() > 0) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		CourseLogic.getLogic().requestCate(Message.obtain(courseHandler, COURSE_CATE_JSON));
	}

	@Override
	public void updatePage() {
		// Rebuilds the list for the current selection and may fetch a page.
		setOverlapSeclected();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exit() so the exit flag is set before finishing, and returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogUtil.d(TAG, "back key down son");
			exit();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			LogUtil.d(TAG, "menu key down S");
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		exit = true;
		finish();
	}

	// ////////////////////////////////////Request OnResult
	private void requestCourseCateOnResult(String jsonString) {
		CourseLogic logic = CourseLogic.getLogic();
		logic.getBaseCateOnResult(jsonString);
		// On success both click listeners are attached here, so cost taps are ignored until the
		// course categories exist; the first page request follows.
		if (logic.isGetCourseCateSuccess() && !exit) {
			courseCategory.setAdapter(new EntityAdapter(this, logic.getBaseCate(), R.layout.course_cate_item));
			courseCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onCourseCateSelected(position);
				}
			});
			costCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onCostCateSelected(position);
				}
			});
			requestNewPage();
		} else if (!exit) {
			Utils.showToast(logic.getCourseCateFailInfo());
			// asks again after 5 s, the first step of HttpEngine's back-off
			courseHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					CourseLogic.getLogic().requestCate(Message.obtain(courseHandler, COURSE_CATE_JSON));
				}
			}, 5000);
		}
	}

	private void requestCourseListOnResult(String jsonString) {
		// Parsing runs off the UI thread; the results are read back from CourseLogic in
		// onPostExecute.
		new ParseCourseAsynctask().execute(jsonString);
	}

	private class ParseCourseAsynctask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			CourseLogic.getLogic().getCourseListOnResult(params[0]);
			// Always true; success is read from CourseLogic instead.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			CourseLogic logic = CourseLogic.getLogic();
			// While exiting nothing is touched, and isRequestCourseList stays true, so no more
			// pages are asked for.
			if (!exit) {
				if (logic.isGetCourseListSuccess()) {
					setOverlapSeclected();
					// Both listeners attach only once, and only after a successful list reply.
					setCourseClickListener();
					setCourseUpdateListener();
				} else {
					Utils.showToast(logic.getCourseListFailInfo());
				}
				if (courseAdapter.getCourseList().size() > 0) { // 拉取到数据成功
					progressBar.setVisibility(View.INVISIBLE);
				}
				// Allows the next page request.
				isRequestCourseList = false;
			}
		}
	}

	// ////////////////////////////////////Request OnResult

	private void setCourseClickListener() {
		// Set only once, so repeated replies do not stack listeners.
		if (courseList.getOnItemClickListener() == null) {
			courseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onListClicked(position);
				}
			});
		}
	}

	/**
	 * 设置课程列表监听移动到底部的事件
	 */
	private void setCourseUpdateListener() {
		// The flag makes later calls skip creating another listener.
		if (!haveSetOnScroll) {
			courseList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE) {
						// Example: 20 rows with the last visible position at 19 when scrolling
						// stops asks for another page; requestNewPage drops it if one is already
						// pending.
						if (courseList.getLastVisiblePosition() == courseList.getCount() - 1) {
							requestNewPage();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
				}
			});
		}
		haveSetOnScroll = true;
	}

	public void onSearchButtonClicked(View v) {
		// The dialog is built on first use and can be closed by touching outside it.
		if (searchDialog == null) {
			searchDialog = new SearchDialog(this);
			searchDialog.setButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSearchDialogButtonClicked();
				}
			});
			searchDialog.setCanceledOnTouchOutside(true);
		}
		searchDialog.show();
	}

	public void onSearchDialogButtonClicked() {
		String text = searchDialog.getSearchText();
		// Empty text opens nothing, and the field is cleared after every press. The search uses
		// the ids of the selected categories; until the course categories arrive, that is id 0,
		// the "all categories" entry that getBaseCate puts first.
		if (Utils.isNotNull(text)) {
			Intent i = new Intent(this, FuzzySearch.class);
			long costId = ((ChargeCate) costCategory.getItemAtPosition(curCostCate)).getID();
			long courseId = courseCategory.getCount() != 0
					? ((BaseCate) courseCategory.getItemAtPosition(curCourseCate)).id : 0;
			startActivity(FuzzySearcLogic.getLogic().formatData(i, costId, courseId, text));
		}
		searchDialog.setText("");
	}

	@Override
	protected View getNowParentView() {
		return findViewById(R.id.course_list_layout);
	}

	/**
	 * 请求下一页
	 */
	private void requestNewPage() {
		LogUtil.d(TAG, "request next page");
		// Every caller runs after the course categories are set, so both lookups find items; one
		// request at a time for the selected pair.
		if (!isRequestCourseList) {
			CourseLogic.getLogic().requestList(
					(ChargeCate) costCategory.getItemAtPosition(curCostCate),
					(BaseCate) courseCategory.getItemAtPosition(curCourseCate),
					Message.obtain(courseHandler, COURSE_LIST_JSON));
			isRequestCourseList = true;
		}
	}

	// ///////////////////////////////////Handler
	private class CourseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// DOWNLOAD_FINISH just redraws every row; a download error is only logged.
			switch (msg.what) {
			case COURSE_CATE_JSON:
				requestCourseCateOnResult((String) msg.obj);
				break;
			case COURSE_LIST_JSON:
				requestCourseListOnResult((String) msg.obj);
				break;
			case ImageDownLoad.DOWNLOAD_FINISH:
				LogUtil.i(TAG, "download callback message!");
				courseAdapter.notifyDataSetChanged();
				break;
			case ImageDownLoad.DOWNLOAD_ERROR:
				LogUtil.d(TAG, "Error :" + msg.obj);
				break;
			default:
				break;
			}
		}
	}

	// ///////////////////////////////////Handler
	@Override
	protected Class<? extends Activity> getSonClass() {
		return CourseList.class;
	}
}
