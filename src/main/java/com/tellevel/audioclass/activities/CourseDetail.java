/*
 * Shows one course taken from the launching Intent: its image, title, lecturer, price, description
 * and category, with a list of its chapters below. onPreInternet binds the views and fills them
 * from the course as passed in. onResumeInternet and updatePage send a chapter request, and
 * DetailHandler gets the reply as JSON_REQUEST_LIST, which refreshes the list, the header and the
 * image. Tapping a chapter opens AudioPlayer when it is free or paid for, and Toll otherwise. The
 * collect button confirms in a dialog and posts a request whose reply comes back as
 * JSON_REQUEST_COLLECT.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.Constant;
import com.tellevel.audioclass.common.UIEvent;
import com.tellevel.audioclass.database.ChapterDBUtil;
import com.tellevel.audioclass.database.CourseDBUtil;
import com.tellevel.audioclass.database.ImageDBUtil;
import com.tellevel.audioclass.database.UserLessonDBUtil;
import com.tellevel.audioclass.entity.Chapter;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.ImageEntity;
import com.tellevel.audioclass.logic.CourseDetailLogic;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.utils.ImageDownLoad;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CourseDetail extends BaseActivity {

	/**
	 * Confirmation dialog for adding the course to the collection; it is built on the first click
	 * and reused after that.
	 */
	private Dialog addCollection;

	/**
	 * Parsed from the launching Intent in onPreInternet; every view and request in this activity
	 * reads it, and the chapter reply updates it in place.
	 */
	private Course course;

	private TextView title, lector, price, instructon, cate, hideInfo;
	private Button hideButton;
	private ImageView image, addCollect;
	private Handler detailHandler;
	private ListView detailList;
	/**
	 * Starts empty in initCacheView and receives the chapters through setChapterList after a
	 * successful reply.
	 */
	private ChapterAdapter adapter;

	/**
	 * True while detailHandler is not registered with UIEvent; downloadImage registers it and
	 * clears the flag, and onDestroy removes it only when the flag is false, so register and
	 * remove stay paired.
	 */
	private boolean registHandler = true;
	/**
	 * Lets addScanRecord record this course once, on the first successful chapter reply; later
	 * refreshes skip it.
	 */
	private boolean addScanRecord = true;

	private static final String TAG = "CourseDetail";

	/**
	 * Message codes for the chapter reply and the add-collection reply, both dispatched in
	 * DetailHandler with the JSON string in msg.obj.
	 */
	private static final int JSON_REQUEST_LIST = 107;
	private final int JSON_REQUEST_COLLECT = 108;

	/**
	 * Icon for the already-collected state, loaded on first use and shared by the dialog's yes
	 * button and getChapterOnResult.
	 */
	private Drawable addCollectDrawable;

	@Override
	public void onPreInternet(Bundle savedInstanceState) {
		// The course must be parsed before initCacheView, because setCourseDisData reads its
		// fields.
		setContentView(R.layout.course_detail);
		title = (TextView) findViewById(R.id.coursedetail_title);
		image = (ImageView) findViewById(R.id.coursedetail_image);
		addCollect = (ImageView) findViewById(R.id.coursedetail_add_collect);
		// The button stays unclickable until getChapterOnResult handles a successful reply.
		addCollect.setClickable(false);
		lector = (TextView) findViewById(R.id.coursedetail_lector);
		price = (TextView) findViewById(R.id.coursedetail_price);
		instructon = (TextView) findViewById(R.id.coursedetail_instruction);
		detailList = (ListView) findViewById(R.id.coursedetail_list);
		hideButton = (Button) findViewById(R.id.hide_button);
		hideInfo = (TextView) findViewById(R.id.hide_info);
		cate = (TextView) findViewById(R.id.coursedetail_cate);
		course = CourseLogic.getLogic().parseDetailData(getIntent());
		initCacheView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// detailHandler is removed only if downloadImage registered it; afterwards the lesson and
		// chapter tables are emptied.
		if (!registHandler) {
			UIEvent.getInstance().remove(detailHandler);
		}
		UserLessonDBUtil.getDB().deleteAll();
		ChapterDBUtil.getDB().deleteAll();
	}

	public void initCacheView() {
		// The header is drawn from the course data already at hand, before any reply arrives.
		setCourseDisData();
		adapter = new ChapterAdapter(new ArrayList<Chapter>());
		detailList.setAdapter(adapter);
		initData();
	}

	private void initData() {
		registHandler = true;
	}

	private void setCourseDisData() {
		// Null lecturer, description and category become empty strings before formatting; this
		// runs at startup and again after each successful chapter reply.
		setOrFindImage();
		title.setText(course.name);
		lector.setText(getColorFront(getString(R.string.courselist_list_lector,
				(course.lector == null ? "" : course.lector))));
		setPrice();
		instructon.setText(getColorFront(getString(R.string.courselist_list_info,
				(course.instruction == null ? "" : course.instruction))));
		// Lets a long description scroll inside its own TextView.
		instructon.setMovementMethod(ScrollingMovementMethod.getInstance());
		cate.setText(getColorFront(getString(R.string.courselist_list_cate,
				(course.courseCategoryName == null ? "" : course.courseCategoryName))));
	}

	private CharSequence getColorFront(String str) {
		// Colors characters 0 to 3 of the formatted label white, so the string needs at least
		// three characters or setSpan throws.
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		style.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 3,
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return style;
	}

	private void setOrFindImage() {
		// With no local path, the path cached in ImageDBUtil for imageUrl is tried; if the path is
		// still empty or decoding gives null, the current image is kept.
		if (Utils.isNull(course.imagePath)) {
			course.imagePath = ImageDBUtil.getDB().findByUrl(course.imageUrl);
		}
		if (Utils.isNotNull(course.imagePath)) {
			// The bitmap is scaled by the smaller side of the ImageView.
			Bitmap bit = Utils.getCompressBitmap(course.imagePath, Math.min(image.getWidth(),
					image.getHeight()));
			if (bit != null) {
				image.setImageBitmap(bit);
			}
		}
	}

	private void setPrice() {
		price.setText(getColorFront(getString(R.string.course_price, course.price)));
	}

	private void downloadImage() {
		if (registHandler) {
			// Registration happens once, before the first download; onDestroy undoes it.
			UIEvent.getInstance().register(detailHandler);
			registHandler = false;
		}
		// course.image is created when absent and always gets imageUrl before the request, which
		// fills it.
		if (course.image == null) {
			course.image = new ImageEntity();
		}
		course.image.url = course.imageUrl;
		ImageDownLoad.getInstance().downloadImage(course.image.url, 120, 90, course.image);
	}

	@Override
	public void onResumeInternet() {
		// A new handler is created on each resume, and the chapter request's reply message targets
		// it.
		detailHandler = new DetailHandler();
		CourseDetailLogic.getLogic().requestChapter(Message.obtain(detailHandler, JSON_REQUEST_LIST),
				course);
	}

	public void onLessonClicked(int which) {
		// Example: FREE off, course price 30 and not bought, chapter price 5 and not bought, so
		// Toll opens with "toll" set to the course id and "simple" set to the chapter's lessonId,
		// taken through ChapterAdapter.getItemId. If the chapter price were 0, AudioPlayer would
		// open instead.
		Chapter chapter = adapter.getChapterList().get(which);
		Intent i = new Intent();
		if (Constant.FREE || course.price <= 0 || course.isBuy || chapter.buy
				|| chapter.price <= 0) {
			LogUtil.d(TAG, "play[" + chapter.toString() + "]");
			i.setClass(this, AudioPlayer.class);
			CourseLogic.getLogic().formatAudioData(i, course.courseId, chapter.lessonId);
		} else {
			LogUtil.d(TAG, "buy[" + chapter.toString() + "]");
			i = new Intent(this, Toll.class);
			i.putExtra("toll", course.courseId);
			i.putExtra("simple", detailList.getItemIdAtPosition(which));
		}
		startActivity(i);
	}

	@Override
	public void updatePage() {
		LogUtil.d(TAG, "update page !");
		// Sends the same chapter request as onResumeInternet, through the current handler.
		CourseDetailLogic.getLogic().requestChapter(Message.obtain(detailHandler, JSON_REQUEST_LIST),
				course);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing.
		return false;
	}

	public void onAddCollectClicked(View view) {
		// Does nothing when the course is already collected.
		if (!course.isCollect) {
			if (null == addCollection) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.confirm_add_collection);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (addCollectDrawable == null) {
							addCollectDrawable = getResources().getDrawable(
									R.drawable.have_add_collect);
						}
						// The icon switches and the button locks before the reply;
						// addCollectOnResult undoes both if adding fails.
						addCollect.setImageDrawable(addCollectDrawable);
						addCollect.setClickable(false);
						CourseDetailLogic.getLogic().addCollection(course,
								Message.obtain(detailHandler, JSON_REQUEST_COLLECT));
					}
				});
				// 设置取消键无作用时将取消指定为null
				builder.setNegativeButton(R.string.cancel, null);
				addCollection = builder.create();
			}
			addCollection.show();
		}
	}

	public void onShopCartClicked(View view) {
		// Only the course id is passed, with no lesson id as in onLessonClicked.
		Intent intent = new Intent(getApplicationContext(), Toll.class);
		intent.putExtra("toll", course.courseId);
		startActivity(intent);
	}

	private void getChapterOnResult(String jsonString) {
		CourseDetailLogic logic = CourseDetailLogic.getLogic();
		// CourseDetailLogic parses the reply into course, so course fields read below reflect the
		// server data.
		logic.requestOnResult(jsonString, course);
		if (logic.isRequeseSuccess()) {
			if (course.isCollect) {
				if (addCollectDrawable == null) {
					addCollectDrawable = getResources().getDrawable(R.drawable.have_add_collect);
				}
				addCollect.setImageDrawable(addCollectDrawable);
				addCollect.setClickable(false);
			}
			addCollect.setClickable(true);
			List<Chapter> chapterList = logic.getChapterList(course);
			// A null or empty chapter list hides the list and shows hideInfo instead.
			if (chapterList != null && chapterList.size() != 0) {
				hideButton.setVisibility(View.GONE);
				hideInfo.setVisibility(View.GONE);
				detailList.setVisibility(View.VISIBLE);
				adapter.setChapterList(chapterList);
			} else {
				hideButton.setVisibility(View.GONE);
				hideInfo.setVisibility(View.VISIBLE);
				detailList.setVisibility(View.GONE);
			}
			// The image is downloaded only when no local path was found.
			if (Utils.isNull(course.imagePath)) {
				downloadImage();
			}
			setItemClickListener();
			// The header is redrawn so updated course fields appear.
			setCourseDisData();
			addScanRecord();
		} else {
			hideButton.setVisibility(View.GONE);
			hideInfo.setVisibility(View.VISIBLE);
			detailList.setVisibility(View.GONE);
			hideInfo.setText(R.string.no_course);
			// On a failed reply the no-course text is shown and the course is deleted from
			// CourseDBUtil.
			CourseDBUtil.getDB().delete(course.courseId);
		}
	}

	private void addScanRecord() {
		if (addScanRecord) {
			CourseLogic.getLogic().addScanRecord(course);
		}
		// The flag is cleared even when the record was skipped, so the record is added at most
		// once.
		addScanRecord = false;
	}

	private void setItemClickListener() {
		// Attached only once, so repeated chapter replies do not stack listeners.
		if (detailList.getOnItemClickListener() == null) {
			detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onLessonClicked(position);
				}
			});
		}
	}

	public void addCollectOnResult(String jsonString) {
		// The result text is always shown; on failure the uncollected icon returns and the button
		// is clickable again.
		Utils.showToast(CourseDetailLogic.getLogic().getAddResult(jsonString));
		if (!CourseDetailLogic.getLogic().isAddSuccess(jsonString)) {
			addCollect.setImageResource(R.drawable.add_favourites);
			addCollect.setClickable(true);
		}
	}

	/**
	 * Dispatches on msg.what; both request codes carry the reply JSON string in msg.obj.
	 */
	private class DetailHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case JSON_REQUEST_LIST:
				getChapterOnResult((String) msg.obj);
				break;
			case JSON_REQUEST_COLLECT:
				addCollectOnResult((String) msg.obj);
				break;
			// DOWNLOAD_FINISH carries the downloaded URL in its data bundle. Callbacks for any other
			// URL are ignored.
			case ImageDownLoad.DOWNLOAD_FINISH:
				Bundle temp = msg.getData();
				if (temp != null) {
					if (course.imageUrl.equals(temp.getString("url"))) {
						setOrFindImage();
					}
				}
				break;
			case ImageDownLoad.DOWNLOAD_ERROR:
				LogUtil.d(TAG, "Error :" + msg.obj);
				break;
			default:
				break;
			}
		}
	}

	public void goBackToCourseList(View view) {
		finish();
	}

	@Override
	protected View getNowParentView() {
		return findViewById(R.id.course_detail_main);
	}

	// -----------------------------------Class
	private class ChapterAdapter extends BaseAdapter {

		/**
		 * Never null after construction; a null argument becomes an empty list.
		 */
		private List<Chapter> list;
		private LayoutInflater inflater;

		public ChapterAdapter(List<Chapter> list) {
			this.list = list;
			if (this.list == null) {
				this.list = new ArrayList<Chapter>();
			}
			inflater = LayoutInflater.from(CourseDetail.this);
		}

		public List<Chapter> getChapterList() {
			return list;
		}

		public void setChapterList(List<Chapter> list) {
			// The previous list is cleared, then the given list itself is kept and the rows are
			// redrawn.
			if (this.list != null) {
				this.list.clear();
			}
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The lessonId becomes the row id that onLessonClicked passes to Toll.
			return list.get(position).lessonId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; new ones are inflated without attaching to parent.
			TextView view = (TextView) (convertView == null ? inflater.inflate(
					R.layout.course_detail_item, parent, false) : convertView);
			Chapter chapter = list.get(position);
			// Example: timeLength 12, lessonName "Intro", chapter price 5, course price 30,
			// nothing bought gives "12Intro(5元)"; a price of 0 on either side gives the free tag,
			// and a purchase gives the bought tag.
			StringBuffer s = new StringBuffer(String.valueOf(chapter.timeLength) + chapter.lessonName);
			if (chapter.price <= 0 || course.price <= 0) {
				s.append("(免费)");
			} else {
				if (chapter.buy || course.isBuy) {
					s.append("(已购买)");
				} else {
					s.append("(" + chapter.price + "元)");
				}
			}
			view.setText(s.toString());
			return view;
		}
	}

	// -----------------------------------Class

	@Override
	protected Class<? extends Activity> getSonClass() {
		return CourseDetail.class;
	}

}
