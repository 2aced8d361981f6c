/*
 * Shows the signed-in user's favourite courses in a list where rows can be ticked, ticked all at
 * once, cleared or deleted, and a tap opens the course detail. onCreate reads the stored user id.
 * createView then asks CollectionClipLogic to load the favourites from the server and at once
 * builds the rows from the records it already holds. The replies come back through handler:
 * message 33 rebuilds the rows and message 13 reports on a delete. collRecordList, collectionData
 * and the static isItemSelected map all share row positions, so they are rebuilt together. The
 * handler is registered with UIEvent in onCreate and removed in onDestroy.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.common.UIEvent;
import com.tellevel.audioclass.entity.CollectionRecord;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.ImageEntity;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.logic.CollectionClipLogic;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.utils.ImageDownLoad;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionClip extends Activity {
	private static final String TAG = "CollectionClip";
	private CollectionClipLogic cllLogic;

	/**
	 * One map per record, built from collRecordList in the same order, so index i of both lists is
	 * the same favourite.
	 */
	private List<Map<String, Object>> collectionData;
	private List<CollectionRecord> collRecordList;
	/* variables that used menu */
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int CHECKall_ID = Menu.FIRST + 2;
	private static final int CANCLE_ID = Menu.FIRST + 3;

	private ListView collectionListView;
	private CollectionAdapter collectionAdapter;
	private long userId;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 33: // collection records loaded
				updateCollectionData(msg);
				break;
			// Redrawing makes getView check each image path again, so a row whose file now exists
			// and is readable shows the cover instead of the loading image.
			case ImageDownLoad.DOWNLOAD_FINISH: // refresh the list
				collectionAdapter.notifyDataSetChanged();
				break;
			case 13: // collection records cancelled on the server
				getCancleCode(msg);
				break;
			case ImageDownLoad.DOWNLOAD_ERROR: // request failed
				LogUtil.d(TAG, "Error :" + msg.obj);
				break;
			default:
				break;
			}
		}
	};

	public void onCreate(Bundle bundle) {

		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		setContentView(R.layout.collection_main);
		// userId is read before createView because loading and reading records both take it; with
		// -1, loadData sends no request.
		userId = getStoredUserId();
		createView();
		UIEvent.getInstance().register(handler);
	}

	/**
	 * Maps each row position to its tick. It is static, so all instances share it.
	 * setCollectRecordData, onResume and setCheck replace it with one entry per row.
	 */
	private static Map<Integer, Boolean> isItemSelected = null;

	@Override
	protected void onResume() {
		super.onResume();
		// Ticks are cleared on every resume, so selections do not survive leaving the screen.
		isItemSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < collectionData.size(); i++) {
			isItemSelected.put(i, false);
		}
		collectionAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UIEvent.getInstance().remove(handler);
	}

	public void createView() {

		// loadData only sends the request. Until message 33 arrives, the list shows whatever
		// records setCollectRecordData finds stored.
		loadData();
		setCollectRecordData();

		/* list */
		collectionListView = (ListView) findViewById(R.id.favorites_list_show);

		/* according to data */
		collectionAdapter = new CollectionAdapter(this);
		collectionAdapter.areAllItemsEnabled();
		collectionListView.setAdapter(collectionAdapter);
		collectionListView.setItemsCanFocus(false);
		collectionListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		collectionListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position indexes collRecordList, which holds the records in adapter row
						// order; CourseDetail gets a Course carrying only courseId.
						Intent intent = new Intent(CollectionClip.this,
								CourseDetail.class);
						Course course = new Course();
						course.courseId = collRecordList.get(position).courseId;
						CourseLogic cl = new CourseLogic();
						cl.formatDetailData(intent, course);
						startActivity(intent);
					}
				});
	}

	/**
	 * code starts at 1, so a reply that is not JSON or has no "code" counts as a failure. For
	 * example, {"code":0} and {"code":2} show nothing, while {"code":1} or unparsable text shows
	 * the toast.
	 */
	public void getCancleCode(Message msg) {
		int code = 1;
		String tmp = (String) msg.obj;
		JSONObject jsnobj;
		try {
			jsnobj = new JSONObject(tmp);
			code = jsnobj.getInt("code");
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}

		if (code != 0 && code == 1) {
			Utils.showToast("服务器端删除失败");
		}
	}

	/**
	 * The reply goes to messageOperation before the records are read again for userId. Then the
	 * rows are rebuilt, every tick is cleared and the list is redrawn.
	 */
	private void updateCollectionData(Message msg) {
		cllLogic = new CollectionClipLogic();
		cllLogic.messageOperation(msg, userId);
		
		collRecordList = cllLogic.getCollectionRecordsList(userId);
		setCollectRecordData();
		collectionAdapter.notifyDataSetChanged();

		setShowMessage(msg);
	}

	/**
	 * getInt runs before getString, so {"code":1} with no "message" still sets code to 1 and
	 * toasts, and {"code":0} without one stays silent.
	 */
	public void setShowMessage(Message msg) {
		int code = 1;
		String tmp = (String) msg.obj;
		JSONObject jsnobj;
		try {
			jsnobj = new JSONObject(tmp);
			code = jsnobj.getInt("code");
			jsnobj.getString("message");
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}

		if (code != 0 && code == 1) {
			Utils.showToast("无法获取收藏夹数据");
		}
	}

	/**
	 * The message targets handler with what 33, so the reply lands in updateCollectionData.
	 */
	private void loadData() {
		// load collection record
		if (userId != -1) {
			cllLogic = new CollectionClipLogic();
			Message collectionMsg = handler.obtainMessage(33);
			cllLogic.sendLoadMessage(collectionMsg, userId);
		}
	}

	private long getStoredUserId() {
		UserAgent user = PreferenceUtil.getUserAgent();
		return user.userID;
	}

	/**
	 * Rebuilds collRecordList, collectionData and isItemSelected from the stored records. The
	 * adapter reads the keys "name", "introduction" and "imageEnity", so they must stay spelled
	 * exactly like this.
	 */
	private void setCollectRecordData() {
		cllLogic = new CollectionClipLogic();
		collRecordList = cllLogic.getCollectionRecordsList(userId);
		collectionData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < collRecordList.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", collRecordList.get(i).bookName);
			map.put("introduction", collRecordList.get(i).bookIntroduction);
			map.put("faceCoverUrl", collRecordList.get(i).bookCoverUrl);
			map.put("imageEnity", collRecordList.get(i).image);
			collectionData.add(map);
		}
		isItemSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < collectionData.size(); i++) {
			isItemSelected.put(i, false);
		}
	}

	/**
	 * Any id other than CHECKall_ID or CANCLE_ID leaves the ticks as they are and only redraws.
	 */
	private void setCheck(int id) {
		if (id == CHECKall_ID) {
			isItemSelected = new HashMap<Integer, Boolean>();
			for (int i = 0; i < collectionData.size(); i++) {
				isItemSelected.put(i, true);
			}
		} else if (id == CANCLE_ID) {
			isItemSelected = new HashMap<Integer, Boolean>();
			for (int i = 0; i < collectionData.size(); i++) {
				isItemSelected.put(i, false);
			}
		}
		collectionAdapter.notifyDataSetChanged();
	}

	/**
	 * The order values 0, 1 and 2 place select all, clear and delete in that order.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, CHECKall_ID, 0, "").setShortcut('0', 'd')
				.setIcon(R.drawable.menu_checkall_icon).setTitle("全选");
		menu.add(0, CANCLE_ID, 1, "").setShortcut('0', 'd')
				.setIcon(R.drawable.menu_cancle_icon).setTitle("取消全选");
		menu.add(0, DELETE_ID, 2, "").setShortcut('0', 'd')
				.setIcon(R.drawable.menu_delete_icon).setTitle("删除所选");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		switch (menu.getItemId()) {
		case DELETE_ID:
			deleteRecord();
			break;
		case CHECKall_ID:
			setCheck(CHECKall_ID);
			break;
		case CANCLE_ID:
			setCheck(CANCLE_ID);
			break;
		}
		return super.onOptionsItemSelected(menu);
	}

	/**
	 * The rows are rebuilt only when the local delete reports success.
	 */
	private void deleteRecord() {
		if (deleteCollectionRec()) {
			setCollectRecordData();
			collectionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * For example, ticks {0:true, 1:false, 2:true} collect records 0 and 2. The server cancel gets
	 * their bookId values and the local delete gets their id values. The method returns true only
	 * if the local delete succeeds, and it does not wait for the cancel reply (message 13).
	 */
	public boolean deleteCollectionRec() {
		CollectionRecord cr;
		List<CollectionRecord> selectedRecords = new ArrayList<CollectionRecord>();
		// The map has one entry per row, since setCollectRecordData builds it together with
		// collRecordList.
		for (int i = 0; i < (isItemSelected.size()); i++) {
			if (isItemSelected.get(i)) {
				cr = collRecordList.get(i);
				selectedRecords.add(cr);
			}
		}
		long[] ids = new long[selectedRecords.size()];
		long[] courseIDS = new long[selectedRecords.size()];
		for (int i = 0; i < selectedRecords.size(); i++) {
			ids[i] = selectedRecords.get(i).id;
			courseIDS[i] = selectedRecords.get(i).bookId;
			LogUtil.d("delete collectionrecords", ": " + courseIDS[i]);
		}
		if (selectedRecords.size() > 0) {
			Message message = handler.obtainMessage(13);
			// cllLogic holds the instance last assigned in setCollectRecordData, loadData or
			// updateCollectionData; createView sets it before any menu item can be chosen.
			cllLogic.sendCancleCollectionRecordCommand(message, userId, courseIDS);

			CollectionClipLogic ccl = new CollectionClipLogic();
			if (ccl.deleteCollectionRecord(ids)) {
				return true;
			}
		} else {
			Utils.showToast("请至少选择一项");
		}
		return false;
	}

	/**
	 * Reads the activity's collectionData and isItemSelected directly, so after either is
	 * replaced, notifyDataSetChanged is enough to show the change.
	 */
	public class CollectionAdapter extends BaseAdapter {

		private LayoutInflater itemInflater;

		public CollectionAdapter(Context context) {
			itemInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return collectionData.size();
		}

		@Override
		public Object getItem(int position) {
			return collectionData.get(position);
		}

		@Override
		public long getItemId(int position) { // current position of the list
												// item
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh row inflates the layout and caches its views in a ViewHolder tag; a recycled
			// row reuses them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = itemInflater.inflate(
						R.layout.collection_list_item, null);

				/* 标题项 */
				holder.bookName = (TextView) convertView
						.findViewById(R.id.favorites_book_name);
				holder.bookIntroduction = (TextView) convertView
						.findViewById(R.id.favorites_book_introduction);
				holder.bookFace = (ImageView) convertView
						.findViewById(R.id.favorites_face_cover);
				/* 标题复选框 */
				holder.itemBox = (CheckBox) convertView
						.findViewById(R.id.favorites_item_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row's "imageEnity" must be non-null. A readable local file is decoded at once;
			// otherwise a 120 by 90 download is requested into the entity, and holder.bookFace
			// shows the loading image, not the cover of the row it showed before.
			ImageEntity image = (ImageEntity) collectionData.get(position).get("imageEnity");
			holder.bookFace.setImageResource(R.drawable.loading);
			if (Utils.isNotNull(image.path)) {
				LogUtil.d(TAG, "Image Path is not null");
				File imageFile = new File(image.path);
				if (imageFile.exists()&&imageFile.canRead()) {
					holder.bookFace.setImageDrawable(getLocaleDrawable(image.path));
				} else {
					ImageDownLoad.getInstance().downloadImage(
							image.url, 120, 90, image);
				}
			}else {
				ImageDownLoad.getInstance().downloadImage(
						image.url, 120, 90, image);
			}

			holder.bookName.setText(collectionData.get(position).get("name")
					.toString());
			holder.bookIntroduction.setText(collectionData.get(position)
					.get("introduction").toString());

			// The click listener is set again on every bind, so a recycled CheckBox toggles the
			// entry of the row it now shows.
			holder.itemBox.setChecked(isItemSelected.get(position));
			holder.itemBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Only the map changes here; the CheckBox already shows its new state, so no
					// redraw is needed.
					isItemSelected.put(position, !isItemSelected.get(position));
				}
			});
			return convertView;
		}

		private Drawable getLocaleDrawable(String path) {
			LogUtil.d(TAG, "Local cache image " + path);
			// Wraps the bitmap that Utils.getCompressBitmap decodes from the local file.
			return new BitmapDrawable(Utils.getCompressBitmap(path, 80));
		}

		public final class ViewHolder {
			public TextView bookName;
			public TextView bookIntroduction;
			public ImageView bookFace;
			public CheckBox itemBox;
		}
	}
}
