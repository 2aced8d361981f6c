/*
 * Shows the signed-in user's history as one checkable list that switches between listening records
 * and browsing records, using the two image buttons as tabs. Each load fetches the user's records,
 * fills recordData with one row map per record, and rebuilds isItemSelected with one unchecked
 * entry per row. RecordAdapter reads both of these by position, so a load must come before each
 * notifyDataSetChanged. The islistingRecord flag decides which record list a row position points
 * into. Tapping a row, deleting the checked rows and drawing rows all rely on that flag.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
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
import com.tellevel.audioclass.entity.BrowsingRecorde;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.ListeningRecorde;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.logic.BrowsingRecordLogic;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.logic.ListeningRecordLogic;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryRecord extends Activity {
	private static final String TAG = "HistoryRecord";//Debug
	
	/**
	 * Drawn in its pressed state while the listening list is shown.
	 */
	private ImageView listenRecordImg;//正在试听记录
	private ImageView browseRecordImg;//刚刚浏览记录
	private ListView recordListView;  //显示浏览记录与试听记录列表
	
	private RecordAdapter adapter;
	/**
	 * Ordered like recordData, so a list position is also an index here when the listening list is
	 * shown.
	 */
	private List<ListeningRecorde> lisRecordList;//正在试听记录列表
	/**
	 * Ordered like recordData when the browsing list is shown, and read by row position on click
	 * and on delete.
	 */
	private List<BrowsingRecorde> browRecordList;//刚刚浏览记录列表
	/**
	 * One map per visible row with the keys "date", "course" and "chapter". It is replaced, not
	 * cleared, on every load.
	 */
	private List<Map<String, Object>>recordData;
	/**
	 * Maps each row position from 0 to n-1 to its checked state. Every read unboxes get(position),
	 * so each current row must have an entry.
	 */
	private static Map<Integer, Boolean> isItemSelected;
	/**
	 * Both record queries are filtered by this id.
	 */
	private long userId;
	
	
	//判断是否为正在试听记录
	private Boolean islistingRecord ;
	
	//Menu
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int CHECKall_ID = Menu.FIRST + 2;
	private static final int CANCLE_ID = Menu.FIRST + 3;
	
	/****************************
	 * 函数onCreate
	 ***************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView adds any content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_record_main);
		
		// userId must be loaded before the first record query below.
		getUserInfoData();//获取用户信息
		
		//初始化与绑定
		init();
		// The listening tab starts highlighted to match islistingRecord = true.
		listenRecordImg.setBackgroundResource(R.drawable.historyrecord_listening_pressed);
		islistingRecord = true;//显示"正在试听记录"信息
		// recordData must exist before the adapter is attached, because getCount reads its size.
		setListeningRecordData();//设置适配器中数据
		adapter = new RecordAdapter(this);
		adapter.areAllItemsEnabled();
		recordListView.setAdapter(adapter);
		// Keeps the row CheckBox from taking focus, so row taps still reach the item click
		// listener.
		recordListView.setItemsCanFocus(false);// 列表项不获取焦点
		recordListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);// listView 可多项复选
		//ListView中点击事件监听器
		recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes whichever record list currently backs recordData.
				if (islistingRecord) {//"正在试听记录"列表
					Intent intent = new Intent(HistoryRecord.this, AudioPlayer.class);
					// Fills the player intent from the record's book and lesson ids.
					CourseLogic.getLogic().formatAudioData(intent, lisRecordList.get(position).bookId, lisRecordList.get(position).lessonId);
					LogUtil.d(TAG, "bookId : [" + lisRecordList.get(position).bookId +
							"] 、lessonId : [" + lisRecordList.get(position).lessonId);
					startActivity(intent);
				}
				else {//"刚刚浏览记录"列表
					Intent intent = new Intent(HistoryRecord.this, CourseDetail.class);
					// Only courseId is set, taken from the browsing record's bookId.
					// formatDetailData builds the detail intent from it.
					Course course=new Course();
					course.courseId = browRecordList.get(position).bookId;
					CourseLogic cl = new CourseLogic();
					cl.formatDetailData(intent, course);
					startActivity(intent);
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		//判断当前为哪项记录，并设置适配器中数据
		LogUtil.d(TAG, "[[islistingRecord]]= " + islistingRecord);
		// Reloads the current tab on every resume, so the list reflects the stored records each
		// time the screen comes back.
		if (!islistingRecord) {//如果为在浏览记录
			setBrowsingRecordData();
		} else {//如果为试听记录
			setListeningRecordData();
		}
		//初始化，设置复选按钮状态
		isItemSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < recordData.size(); i++) {
			isItemSelected.put(i,false);
		}
		adapter.notifyDataSetChanged();
	}
	
	/****************************
	 * 获取用户信息函数
	 ***************************/
	//获取用户信息
	private void getUserInfoData() {
		UserAgent user = PreferenceUtil.getUserAgent();
		this.userId = user.userID;
	}
	
	/****************************
	 * 初始化与绑定函数init
	 ***************************/
	public void init() {
		recordListView = (ListView) findViewById(R.id.record_list_show);
		listenRecordImg = (ImageView) findViewById(R.id.listen_record_img);
		browseRecordImg = (ImageView) findViewById(R.id.browse_record_img);
	}
	
	/****************************
	 * 函数setListeningRecordData
	 * 功能：获取正在试听记录数据
	 ***************************/
	private void setListeningRecordData() {
		ListeningRecordLogic lrl = new ListeningRecordLogic();
		lisRecordList = lrl.getListeningRecordsList(userId);
		
		recordData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < lisRecordList.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("date",  formDate(lisRecordList.get(i).listeningDate));
			map.put("course",  lisRecordList.get(i).listeningBookName.toString());
			// Combines the section number and lesson name. For example, section 3 with lesson "A"
			// gives "第 3 节  A".
			String chapter = "第 " + lisRecordList.get(i).listeningBookSection + " 节  " + lisRecordList.get(i).lessonName;
			map.put("chapter", chapter);
			recordData.add(map);
		}
		// Resets the selection map to the new row count, which clears any checks from the previous
		// data.
		setMap(lisRecordList.size());
	}
	
	/****************************
	 * 函数setBrowsingRecordData
	 * 功能：获取刚刚浏览记录数据
	 ***************************/
	private void setBrowsingRecordData() {
		BrowsingRecordLogic brl = new BrowsingRecordLogic();
		browRecordList = brl.getBrowsingRecordsList(userId);
		
		recordData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < browRecordList.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("date",  formDate(browRecordList.get(i).browsingDate));
			map.put("course",  browRecordList.get(i).browsingBookName.toString());
			// The chapter text is built here too, but getView hides it while the browsing list is
			// shown.
			String chapter = "第 " + browRecordList.get(i).lessonSection + " 节  " + browRecordList.get(i).lessonName;
			map.put("chapter", chapter);
			LogUtil.d(TAG, "browRecordList.get(i).id: " + browRecordList.get(i).id);
			recordData.add(map);
		}
		setMap(browRecordList.size());
	}
	
	/****************************
	 * 函数setMap
	 * 功能：在两个记录切换状态时，重新设置复选按钮状态
	 ***************************/
	private void setMap (int size) {
		LogUtil.d(TAG, "recordData.size(): " + size);
		// A new map is created on each call. A size of 0 leaves it empty.
		isItemSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < size; i++) {
			isItemSelected.put(i,false);
		}
	}
	
	
	/****************************
	 * 函数showListeningRecord
	 * 功能：显示"正在试听记录"信息
	 ***************************/
	public void showListeningRecord(View view) {
		// The flag is set before reloading so that getView shows or hides the chapter line for the
		// right list.
		islistingRecord = true;//显示"正在试听记录"信息
		listenRecordImg.setBackgroundResource(R.drawable.historyrecord_listening_pressed);
		browseRecordImg.setBackgroundResource(R.drawable.historyrecord_browsing);
		setListeningRecordData();
		// Redraws after recordData has been replaced, so getCount and getView see the new rows.
		adapter.notifyDataSetChanged();
	}
	
	/****************************
	 * 函数showBrowsingRecord
	 * 功能：显示"刚刚浏览记录"信息
	 ***************************/
	public void showBrowsingRecord(View view) {
		// Switches the flag first, so later clicks and deletes index browRecordList.
		islistingRecord = false;//显示"刚刚浏览记录"信息
		listenRecordImg.setBackgroundResource(R.drawable.historyrecord_listening);
		browseRecordImg.setBackgroundResource(R.drawable.historyrecord_browsing_pressed);		
		setBrowsingRecordData();
		adapter.notifyDataSetChanged();
	}
	
	/*********************设置复选框状态*********************
	 * 函数setCheck
	 * 功能：设置全选或全不选
	 *******************************************************/
	private void setCheck(int id) {
		//全选
		if (id == CHECKall_ID) {
			isItemSelected = new HashMap<Integer, Boolean>();
			for (int i = 0; i < recordData.size(); i++) {
				isItemSelected.put(i,true);
			}
		}
		//全不选
		else if (id == CANCLE_ID) {
			isItemSelected = new HashMap<Integer, Boolean>();
			for (int i = 0; i < recordData.size(); i++) {
				isItemSelected.put(i,false);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/********************定义MENU函数********************
	 * 函数onCreateOptionsMenu
	 * 功能：创建选项菜单
	 ***************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Each item is added with an empty title, then given an icon and title. The order values
		// 0, 1 and 2 fix the menu order.
		menu.add(0, CHECKall_ID, 0, "")
		.setShortcut('0', 'd')
		.setIcon(R.drawable.menu_checkall_icon).setTitle("全选");
		
		menu.add(0, CANCLE_ID, 1, "")
		.setShortcut('0','d')
		.setIcon(R.drawable.menu_cancle_icon).setTitle("取消所选");
	    
		menu.add(0, DELETE_ID, 2, "")
		.setShortcut('0','d')
		.setIcon(R.drawable.menu_delete_icon).setTitle("删除所选");
		return true;
	}
	
	/***********************MENU动作***************************
	 * 函数onOptionsItemSelected
	 * 功能：处理全选、取消所选、删除所选菜单项
	 *********************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ID:
			deleteRecord();
			break;
		case CHECKall_ID:
			setCheck(CHECKall_ID);
			break;
		case CANCLE_ID:
			setCheck(CANCLE_ID);
			break;	
		default:
			break;
		}
		// Returns the superclass result rather than true after handling the item.
		return super.onOptionsItemSelected(item);
	}
	
	/**********************删除被选中项**********************
	 * 函数deleteRecord
	 * 功能：根据复选框选择状态删除选中项
	 **********************************************************/
	private void deleteRecord() {
		boolean deleteFlag = false;
		//"正在试听记录"删除选择项
		if (islistingRecord) {
			deleteFlag = deleteListeningRec();
			if(deleteFlag){
				setListeningRecordData();
				adapter.notifyDataSetChanged();
			}
			
		}
		//"刚刚浏览记录"删除选择项
		else {
			if(!islistingRecord) {
				deleteFlag = deleteBrowsingRec();
				if(deleteFlag){
					setBrowsingRecordData();
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	public boolean deleteListeningRec(){
		List<Long> it = new ArrayList<Long>();
		// Walks the selection map by position and maps position i to lisRecordList entry i. This
		// relies on both having been built from the same load.
		for(int i = 0; i < isItemSelected.size(); i++){
			if(isItemSelected.get(i))
			{
				Long id = lisRecordList.get(i).id;
				LogUtil.d(TAG, "it.add(id) : " + id);
				it.add(id);
			}
		}
		// Copies the boxed ids into the primitive array that deleteListeningRecord takes.
		long[] ids = new long[it.size()];
		for(int i=0;i<it.size();i++)
		{
			ids[i] = it.get(i);
			LogUtil.d(TAG, "ids[i] : " + String.valueOf(it.get(i)));
	     }
		// With nothing checked, a toast asks for at least one selection, no delete runs, and the
		// method returns false.
		if(it != null && it.size() >0 ){
			Log.d("delete ListeningRecord","ids:" + ids);
			
			ListeningRecordLogic lrl = new ListeningRecordLogic();
			if(lrl.deleteListeningRecord(ids))
				return true;
		}
		else{
			Utils.showToast("请至少选择一项");
		}
		return false;
	}
	
	public boolean deleteBrowsingRec(){
		List<Long> it = new ArrayList<Long>();
		
		// Iterates by the list's size and looks up each position's checked state in
		// isItemSelected.
		for(int i = 0; i < browRecordList.size(); i++){
			if(isItemSelected.get(i)){
				Long id = browRecordList.get(i).id;
				it.add(id);
			}		
		}
		long[] ids = new long[it.size()];
		for(int i=0;i<it.size();i++){
			ids[i] = it.get(i);
	    }
		// An empty selection shows the same prompt and returns false without calling the delete.
		if(it != null && it.size() > 0){
			Log.d("delete BrowsingRecord","I'm here!!!######" + ids);
			BrowsingRecordLogic brl = new BrowsingRecordLogic();
			if(brl.deleteBrowsingRecord(ids))
				return true;
		}
		else{
			Utils.showToast("请至少选择一项");
		}
		return false;
	}
	
	
	
	/**********************时间格式***********************
	 * 函数: formDate
	 * 功能：格式化时间
	 *************************************************/
	private String formDate(long dataTaken) {
		// Formats epoch milliseconds as "yyyy-MM-dd kk:mm". In Android's DateFormat, kk is the
		// hour of day from 1 to 24.
		return DateFormat.format("yyyy-MM-dd kk:mm", dataTaken).toString();
	}
	
	
	
	
	/*******************适配器RecordAdapter相关********************
	 * <类名>RecordAdapter
	 * 功能：列表适配器，显示记录名称，章节，日期
	 *************************************************************/
	class RecordAdapter extends BaseAdapter {
		
		
		private LayoutInflater itemInflater;

		public RecordAdapter(Context context) {
			itemInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count follows whichever recordData was loaded last.
			return recordData.size();
		}

		@Override
		public String getItem(int position) {
			// Rows are bound straight from recordData, so nothing is returned here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches child views only for a new row. Recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = itemInflater.inflate(R.layout.histrory_list_item, null);
				holder.itemDate = (TextView) convertView.findViewById(R.id.record_date);
				holder.itemCourse = (TextView) convertView.findViewById(R.id.history_course);
				holder.itemChapter = (TextView) convertView.findViewById(R.id.history_chapters);
				holder.itemBox = (CheckBox) convertView.findViewById(R.id.record_item_check);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.itemDate.setText(recordData.get(position).get("date").toString());
			holder.itemCourse.setText(recordData.get(position).get("course").toString());
			holder.itemChapter.setText(recordData.get(position).get("chapter").toString());
			// Restores the check from the map, because a recycled CheckBox still holds the state
			// of its previous row.
			holder.itemBox.setChecked(isItemSelected.get(position));
			
			//RecordAdapter类中，判断显示"正在试听记录"与"刚刚浏览记录"信息
			//"刚刚浏览记录"时，将chapter信息隐藏
			if (!islistingRecord) {
				holder.itemChapter.setVisibility(View.GONE);
			}
			else {
				holder.itemChapter.setVisibility(View.VISIBLE);
			}
			// A new listener is attached on each bind and captures this position. It only flips
			// the map entry, and the CheckBox redraws its own state.
			holder.itemBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isItemSelected.put(position, !isItemSelected.get(position));
				}
			});
			
			return convertView;
		}
		
		/**
		 * Holds the row's child views so getView avoids repeated findViewById calls.
		 */
		public final class ViewHolder {
			public TextView itemDate;
			public TextView itemCourse;
			public TextView itemChapter;
			public CheckBox itemBox;
		}
	}
	
}
