/*
 * Shows the signed-in user's account screen: the email and phone of the stored UserAgent, a list
 * of purchase records, and dialogs to log out, change the password or add a phone number. Purchase
 * records are read through PurchaseRecordsLogic. A refresh request is then sent with a Message
 * taken from the shared handler. Replies reach that handler by their what code (2 records, 3
 * password change, 201 phone), and replies 3 and 201 are parsed here from a JSON string in
 * msg.obj. The user id, the current dialog and the last entered phone are fields shared between
 * the send step and the reply step; a successful password change and a logout both clear
 * preferences and finish the activity.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.PurchaseRecords;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.logic.LoginLogic;
import com.tellevel.audioclass.logic.PurchaseRecordsLogic;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagementing extends BaseActivity{

	private static final String TAG = "AccountManagement";
	
	private ImageView userCanllation;
	private TextView userEmail,userMobile;
	private ListView buyRecords;
	/**
	 * One map per purchase, built by setBuyData with the keys date, course, price, bookId and
	 * chapters; the adapter and the item click handler both index it by list position.
	 */
	private ArrayList<Map<String, Object>> buyRecordsData;
	private ImageView pwdChange;
	private UserAgent user;
	private BuyAdapter adapter;
	private List<PurchaseRecords> buyRecordsList ; 
	private PurchaseRecordsLogic purchaseLogic;
	private EditText oldPsd,newPsd,confirmPsd;
	private ProgressDialog progressDialog;
	/**
	 * Holds whichever of the password or phone dialog was opened last, so the cancel handlers and
	 * dismissDialog act on that one.
	 */
	private Dialog dialog;
	private long userId;
	private EditText putphone;
	/**
	 * Phone number captured when the request is sent; getPerfectData copies it into the stored
	 * user only after the server answers with code 0.
	 */
	private String phonevalue;
	
	/**
	 * The what codes here must match those used in loadInfo, sendChangePsdData and sendPhoneInfo
	 * when obtaining messages. Case 201 has no break but is the last case.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case 3:
				getChangePsdData(msg);
				break;
			case 2:
				getPurchaseRecordsData(msg);
				break;
			case 201:
				getPerfectData(msg);
			}
		}
	};
	
	
	@Override
	public void onPreInternet(Bundle savedInstanceState) {
		setContentView(R.layout.account_main);
	}
	
	@Override
	public void onResumeInternet() {
		// Runs the whole setup each time this hook is called, so views, user info and the purchase
		// list are rebuilt and a new refresh request is sent.
		createView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void createView(){
		// Order matters: init finds the text views that getUserInfoData writes to, getUserInfoData
		// sets the userId that loadInfo uses, and loadInfo fills buyRecordsData before the
		// adapter's getCount reads it.
		init();
		getUserInfoData();
		loadInfo();
		adapter = new BuyAdapter(this);
		buyRecords.setAdapter(adapter);
		buyRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AccountManagementing.this,CourseDetail.class);
				Course course = new Course();
				// Position matches buyRecordsData because the adapter counts rows from that same
				// list; bookId was stored by setBuyData.
				course.courseId = (Long) buyRecordsData.get(position).get("bookId");
				CourseLogic.getLogic().formatDetailData(intent, course);
				startActivity(intent);
			}
		});
	}
	
	public void init(){
		userEmail = (TextView)findViewById(R.id.account_main_email);
		userMobile = (TextView)findViewById(R.id.account_main_mobile);
		userCanllation = (ImageView)findViewById(R.id.account_main_user_cancellation);
		pwdChange = (ImageView)findViewById(R.id.account_main_pwd_change);
		buyRecords = (ListView)findViewById(R.id.account_main_purchase);
	}

	private void getUserInfoData(){
		//加载用户信息;
		user = PreferenceUtil.getUserAgent();
		String emailStr = "注册邮箱："+user.account;
		String phoneStr = "手机号码："+user.phone;
		userId = user.userID;
		setUserInfoData(emailStr,phoneStr);
	}
	
	private void setUserInfoData(String emailText,String phoneText){
		userEmail.setText(emailText);
		userMobile.setText(phoneText);
	}
	
	private void getPurchaseRecordsData(Message msg){
		purchaseLogic = new PurchaseRecordsLogic();
		// contrl runs with the reply before findPurchaseRecords reads the records again.
		purchaseLogic.contrl(msg,userId);
		buyRecordsList = purchaseLogic.findPurchaseRecords(userId);
		// Only code 0 rebuilds the rows, refreshes the list, shows the updated toast and closes
		// the progress dialog; the adapter reads the field on each call, so the new list from
		// setBuyData is picked up.
		if((purchaseLogic.getJsonCode(msg)) == 0){
			setBuyData(buyRecordsList);
			adapter.notifyDataSetChanged();
			Utils.showToast(R.string.usermng_main_isupdate);
			if(progressDialog!=null)progressDialog.dismiss();
		}else{
			purchaseLogic.getJsonCode(msg);
		}
	}
	
	private void getPerfectData(Message msg) {
		LogUtil.d(TAG, "getPerfectInfoData: ["+msg);
		if(progressDialog!=null)progressDialog.dismiss();
		String json = (String)msg.obj;
		// Starts at 1 so a reply that fails to parse takes the failure branch; any code other than
		// 0 or 1 does nothing beyond closing the progress dialog.
		int code = 1;
		try {
			JSONObject jsnobj = new JSONObject(json);
			code = jsnobj.getInt("code");
			jsnobj.getString("message");
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
		if (code == 0) {
			// Reloads the stored user, sets phone to the value captured in sendPhoneInfo, saves
			// it, and redraws the labels through getUserInfoData.
			user = PreferenceUtil.getUserAgent();
			user.phone = phonevalue;
			PreferenceUtil.saveUserInfo(user);
			dismissDialog();
			getUserInfoData();
		} else if (code == 1) {
			Utils.showToast("服务器端添加失败");
		}
	}
	
	private void getChangePsdData(Message msg){
		LogUtil.d(TAG, "changgePWD_MessageFromServer: ["+msg);
		if(progressDialog!=null)progressDialog.dismiss();
		String json = (String)msg.obj;
		// Defaults to 1 so an unparseable reply is handled as a rejected change.
		int code = 1;
		String message = null;
		try {
			JSONObject jsnobj = new JSONObject(json);
			code = jsnobj.getInt("code");
			message = jsnobj.getString("message");
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
		if (code == 0) {
			dismissDialog();
			// Success ends the same way as logout: the stored preferences are cleared and the
			// activity finishes.
			PreferenceUtil.clear();
			goLoginActivity();
		} else if (code == 1) {
			// The server's message is shown as the error on the old-password field.
			oldPsd.setError(message);
		}
	}

	public void perfectInfo(View view) {
		showDailog(view.getId());
	}
	
	public void userLogout(View view){
		showDailog(view.getId());
	}
	
	public void pwdChange(View view){
		showDailog(view.getId());
	}
	
	/**
	 * The clicked view's id picks the dialog, and perfectInfo, userLogout and pwdChange all route
	 * here; an id matching none of the three opens nothing.
	 */
	public void showDailog(int id){
		if(id == R.id.account_main_user_cancellation){
			new AlertDialog.Builder(this)
			.setMessage("注销用户")
			.setNegativeButton("取消", null)
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					PreferenceUtil.clear();
					goLoginActivity();
				}
			}).show();
		}else if(id == R.id.account_main_pwd_change){
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.pwd_change_dialog,
			               (ViewGroup)findViewById(R.id.usermng_changpsd_dialog_group));
			// Must run before changePsdOkClick, since verifyPasswords reads these fields.
			initDialgoView(layout);
			dialog = new Dialog(this,R.style.dialog);
			dialog.setContentView(layout);
			dialog.show();
		}else if(id == R.id.account_main_peferct_info){
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.perfect_info,
			               (ViewGroup)findViewById(R.id.perfect_group));
			initPhoneView(layout);
			dialog = new Dialog(this,R.style.dialog);
			dialog.setContentView(layout);
			dialog.show();
		}
	}
	
	private void initPhoneView(View view){
		putphone = (EditText)view.findViewById(R.id.add_phone_info);
	}
	
	private void initDialgoView(View view){
		oldPsd = (EditText)view.findViewById(R.id.usermng_main_changpsd_oldps_content);
		newPsd = (EditText)view.findViewById(R.id.usermng_main_changpsd_newpsd_content);
		confirmPsd = (EditText)view.findViewById(R.id.usermng_main_changpsd_confirmpsd_content);
	}
	
	public void perfectInfoClick(View view){
		if(verifyPhone()){
			sendPhoneInfo();
		}
	}
	
	public void perfectCancelClick(View view){
		dialog.cancel();
	}
	
	public void changePsdOkClick(View view){
		if(verifyPasswords()){
			sendChangePsdData();
		}
	}
	
	public void changPsdCancelClick(View view){
		dialog.cancel();
	}
	
	private void sendPhoneInfo() {
		// Without a network only a toast is shown and the dialog stays open for another try.
		if(Utils.isNetWorkOk()){
			showProgressBarDialog(R.string.load);
			Message message = handler.obtainMessage(201);
			phonevalue= putphone.getText().toString().trim();
			// Uses the purchaseLogic set in loadInfo or replaced in getPurchaseRecordsData, so
			// createView must already have run.
			purchaseLogic.sendPerfectInfo(message,userId,phonevalue);
		}else{
			if(progressDialog!=null)progressDialog.dismiss();
			Utils.showToast(R.string.usermng_main_network);
		}
	}
	
	private void sendChangePsdData(){
		if(Utils.isNetWorkOk()){
			showProgressBarDialog(R.string.load);
			Message message = handler.obtainMessage(3);
			LogUtil.d(TAG, "sending password change request");
			// Only the trimmed old and new passwords are sent; the confirmation was already
			// checked equal to the new one.
			purchaseLogic.sendChangeUserPsdCommand(message,userId,oldPsd.getText().toString().trim(),newPsd.getText().toString().trim());
		}else{
			if(progressDialog!=null)progressDialog.dismiss();
			Utils.showToast(R.string.usermng_main_network);
		}
	}
	
	private void loadInfo(){
		purchaseLogic = new PurchaseRecordsLogic();
		// Records from findPurchaseRecords are shown at once, then a refresh is requested whose
		// reply arrives under what 2.
		buyRecordsList = purchaseLogic.findPurchaseRecords(userId);
		setBuyData(buyRecordsList);
		//更新数据;
		Message purchaseMsg = handler.obtainMessage(2);
		purchaseLogic.sendPurchaseRecordCommand(purchaseMsg, userId);
	}
	
	private void showProgressBarDialog(int message){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(message));
		progressDialog.setIndeterminate(false);
		// Not cancelable, so it stays until a reply handler or dismissDialog closes it.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}
	
	private boolean verifyPhone(){
		boolean result = false;
		String putphonestr = putphone.getText().toString().trim();
		// Input is trimmed first, so "   " counts as empty; otherwise the format is left to
		// checkPhone.
		if(Utils.isNull(putphonestr)){
			putphone.setError("手机号码不能为空");
		}else if(!LoginLogic.getLogic().checkPhone(putphonestr)){
			putphone.setError("手机号码格式不正确");
		}else result = true;
		return result;
	}
	
	private boolean verifyPasswords(){
		boolean result = false;
		String oldPsdText = oldPsd.getText().toString().trim();
		String newPsdText = newPsd.getText().toString().trim();
		String confirmText = confirmPsd.getText().toString().trim();
		// Checks old, new, then confirm, stopping at the first failure; each must be 4 to 50
		// characters after trimming and pass checkPwd. For example, an old password "abc" stops
		// here with the "not less than 4" error and the others are not checked.
		if(Utils.isNull(oldPsdText)){
			oldPsd.setError(getText(R.string.usermng_main_changepsd_oldpsd_isnotnull));
		}else if(oldPsdText.length()<4){
			oldPsd.setError("输入字符长度不能小于4");
		}else if(oldPsdText.length()>50){
			oldPsd.setError("输入字符长度不能大于50");
		}else if(!LoginLogic.getLogic().checkPwd(oldPsdText)){
			oldPsd.setError(getString(R.string.format_error, getString(R.string.password)));
		}else if(Utils.isNull(newPsdText)){
			newPsd.setError(getText(R.string.usermng_main_changpsd_newpsd_isnotnull));
		}else if(newPsdText.length()<4){
			newPsd.setError("输入字符长度不能小于4");
		}
		else if(newPsdText.length()>50){
			newPsd.setError("输入字符长度不能大于50");
		}else if(!LoginLogic.getLogic().checkPwd(newPsdText)){
			newPsd.setError(getString(R.string.format_error, getString(R.string.password)));
		}
		else if(Utils.isNull(confirmText)){
			confirmPsd.setError(getText(R.string.usermng_main_changpsd_confirmpsd_isnotnull));
		}else if(confirmText.length()<4){
			confirmPsd.setError("输入字符长度不能小于4");
		}else if(confirmText.length()>50){
			confirmPsd.setError("输入字符长度不能大于50");
		}else if(!LoginLogic.getLogic().checkPwd(confirmText)){
			confirmPsd.setError(getString(R.string.format_error, getString(R.string.password)));
		}
		else if(!newPsdText.equals(confirmText)){
			confirmPsd.setError(getText(R.string.usermng_main_changpsd_vertify_newpsd_notequals_confirmpsd));
		}
		else result = true;
		return result;
	}
	
	private void goLoginActivity(){
		// Only finishes this activity; no login screen is started from here.
		this.finish();
	}

	/**
	 * Draws one row per entry of buyRecordsData, reading the outer field on every call.
	 */
	class BuyAdapter extends BaseAdapter{

		private Context context;
		
		public BuyAdapter(Context context) {
			super();
			this.context = context;
		}
		@Override
		public int getCount() {
			return buyRecordsData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = new ViewHolder();
			
            // A recycled row is reused as is, a new one is inflated, and the text views are looked
            // up again either way.
            if (convertView == null) {
            	convertView = LayoutInflater.from(context).inflate(R.layout.account_purchase_record_item, null);
            }
            
            holder.date = (TextView) convertView.findViewById(R.id.buy_date);
            holder.course = (TextView) convertView.findViewById(R.id.buy_course);
            holder.price = (TextView) convertView.findViewById(R.id.buy_price);
            holder.chapter = (TextView)convertView.findViewById(R.id.buy_chapters);
            
            // All four keys are filled by setBuyData, and each value is turned into text with
            // toString.
            holder.date.setText(buyRecordsData.get(position).get("date").toString());
            holder.course.setText(buyRecordsData.get(position).get("course").toString());
            holder.price.setText(buyRecordsData.get(position).get("price").toString());
            holder.chapter.setText(buyRecordsData.get(position).get("chapters").toString());
            
            return convertView;
		}
		
		public final class ViewHolder {
			TextView date;
			TextView course;
			TextView price;
			TextView chapter;
		}
		
	}

	private void setBuyData(List<PurchaseRecords> list) {
		Log.w("SSSSSSSS list: ",""+list);
		// A new list replaces the old one, so the adapter sees only the latest records.
		buyRecordsData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();

			String datestr = formDate(list.get(i).purchaseDate);
			// A price whose toString is 12.5 becomes "￥ 12.5".
			String pricestr = "￥ "+list.get(i).price.toString();
			
			map.put("date", datestr);
			map.put("course", list.get(i).purchaseBookName);
			map.put("price", pricestr);
			map.put("bookId", list.get(i).bookId);
			map.put("chapters", list.get(i).lessonName);
			buyRecordsData.add(map);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any open dialog so none outlives the activity.
		dismissDialog();
	}
	
	@Override
	public void updatePage() {
	}
	
    private String formDate(long dateTaken){
    	// dateTaken is read as milliseconds since the epoch and formatted in the device's time
    	// zone.
    	return DateFormat.format("yyyy-MM-dd kk:mm:ss", dateTaken).toString();
    }
	
	private void dismissDialog(){
		if(dialog!=null){
			dialog.dismiss();
		}
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
	}

	@Override
	protected View getNowParentView() {
		return findViewById(R.id.relativeLayout1);
	}

	@Override
	protected Class<? extends Activity> getSonClass() {
		return AccountManagementing.class;
	}

}
