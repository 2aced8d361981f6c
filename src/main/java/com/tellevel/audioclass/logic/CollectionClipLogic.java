/*
 * Keeps the user's favourite courses in a local table and exchanges them with the server. Load and
 * cancel requests are queued on HttpEngine with the caller's Message. messageOperation takes the
 * server reply in that Message, clears the local table, and stores the parsed list in its place.
 * The remaining methods read, look up and upsert single records by user and book.
 */
package com.tellevel.audioclass.logic;

import android.database.Cursor;
import android.os.Message;

import com.tellevel.audioclass.database.CollectionClipDbUtil;
import com.tellevel.audioclass.database.ImageDBUtil;
import com.tellevel.audioclass.entity.CollectionRecord;
import com.tellevel.audioclass.entity.ImageEntity;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.http.HttpOrders;
import com.tellevel.audioclass.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionClipLogic {

	private static final String TAG="CollectionClipLogic";
	private 	CollectionClipDbUtil colDbUtil;
	/**
	 * Sort clause passed to every list query, so rows with a higher _id come first.
	 */
	private String orderBy="_id"+"  desc";
	
	public CollectionClipLogic(){
		colDbUtil = new CollectionClipDbUtil();
		
	}
	/**
	 * 
	 * @param id
	 * @return List<CollectionRecord>
	 */
	public List<CollectionRecord> getCollectionRecordsList(long id) {
		Cursor c = null;
		List<CollectionRecord> list = new ArrayList<CollectionRecord>();
		try {
			// The user id is matched as a quoted string, and the cursor is closed in finally even
			// if mapping throws.
			c = colDbUtil.findBySelection("userid="+"'"+id+"'", null, orderBy);
			if (c != null && c.moveToFirst()) {
				do {
					CollectionRecord CollectionRecord = getCollectionRecord(c);
					list.add(CollectionRecord);
				} while (c.moveToNext());
				
			}
		} finally {
			colDbUtil.closeDataBase(c);
		}
		return list;
	}
	
	/**
	 * 
	 * @param c
	 * @return CollectionRecord
	 */
	private CollectionRecord getCollectionRecord(Cursor c) {
		CollectionRecord colRecorde = new CollectionRecord();
		colRecorde.id = c.getInt(c.getColumnIndex("_id"));
		colRecorde.userId = c.getLong(c.getColumnIndex("userid"));
		colRecorde.courseId = c.getLong(c.getColumnIndex("courseid"));
		colRecorde.bookId = c.getLong(c.getColumnIndex("bookid"));
		colRecorde.bookName = c.getString(c.getColumnIndex("bookname"));
		colRecorde.bookIntroduction = c.getString(c.getColumnIndex("introduction"));
		colRecorde.speakerName = c.getString(c.getColumnIndex("speaker"));
		colRecorde.bookCoverUrl = c.getString(c.getColumnIndex("coverurl"));
		// The cover URL is resolved to a local file path through the image table, once for
		// bookCoverLocalPath and once for the image entity.
		colRecorde.bookCoverLocalPath=ImageDBUtil.getDB().findByUrl(colRecorde.bookCoverUrl);
		colRecorde.image = new ImageEntity();
		colRecorde.image.url=c.getString(c.getColumnIndex("coverurl"));
		colRecorde.image.path=ImageDBUtil.getDB().findByUrl(c.getString(c.getColumnIndex("coverurl")));
		return colRecorde;
	}
	
	/**
	 * 
	 * @param id
	 * @return boolean
	 */
	public boolean deleteCollectionRecord(long[] id) {
		return colDbUtil.delete(id);
	}
	
	public void sendCancleCollectionRecordCommand(Message message, long userId, long[] ids){
		HttpEngine.getInstance().addOrders(HttpOrders.CANCLEFROMFAVOURITES, getCancleCollectionJSONObject(userId, ids), message);
	}
	
	
	/**
	 * Builds the cancel request with command 10 and the ids joined by commas: {3, 7, 9} gives
	 * "3,7,9", and an empty array gives "".
	 */
	private JSONObject getCancleCollectionJSONObject(long userId, long [] ids){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("command", 10);
			jsonObject.put("userId", userId);
			String cancles="";
			for(int i=0; i<ids.length; i++){
				if(i==ids.length-1)
				cancles=cancles+ids[i];
				else
					cancles=cancles+ids[i]+",";
			}
			jsonObject.put("ids", cancles);
		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
		return jsonObject;
	}
	
	/**
	 * 
	 * @param values
	 * @return long
	 */
	public long insertCollectionRecord(CollectionRecord values) {

		return colDbUtil.insert(values);
	}
	
	
	/**
	 * 
	 * @param values
	 * @param id
	 * @return boolean
	 */
	public boolean updateCollectionRecord(CollectionRecord values, long id) {
		return colDbUtil.update(values, id);
	}
	
	/**
	 * 
	 * @param value
	 * @return boolean
	 */
	public boolean InsertOrUpdate(CollectionRecord value){
	
	   List<CollectionRecord> list = getCollectionRecordsList(value.userId);
	   if (list != null) {
		for (int i = 0; i < list.size(); i++) {
			// A match needs the same book and user; the first match, in _id-descending order, is
			// updated.
			if ((list.get(i).bookId==value.bookId)&&(list.get(i).userId==value.userId)) {
				return updateCollectionRecord(value, list.get(i).id);
			}
		}
		// no favourite of this user has the book, none at all included
		long result =insertCollectionRecord(value);
		if (result < 0) {
			return false;
		} else {
			return true;
		}
	}
	return false;
	}
	
	public boolean isInsert(long userid,long bookid ){
		boolean isInsert=false;
		// A hit stops the scan at once; with no records the method returns false.
		List<CollectionRecord> list = getCollectionRecordsList(userid);
	   if (list != null) {
		for (int i = 0; i < list.size(); i++) {
			if ((list.get(i).bookId==bookid)&&(list.get(i).userId==userid)) {
				isInsert=true;
				return isInsert;
			}
			}
		}
	   return isInsert;
		}
	
	
	/**
	 * @param message
	 * @param user
	 */
	public void messageOperation(Message message,long user){
		// deleteAll runs before the insert, so the parsed reply takes the place of what the table
		// held.
		colDbUtil.deleteAll();
		insertCollectionRecord(messageParse(message,user));
	}
	
	public void insertCollectionRecord(List<CollectionRecord> list){
		colDbUtil.insert(list);
		colDbUtil.closeDataBase(null);
	}
	
	public List<CollectionRecord> messageParse(Message message,long user){
		List<CollectionRecord> list = new ArrayList<CollectionRecord>();
		String json = (String) message.obj;
		 JSONObject jsnobj;
		try {
			jsnobj = new JSONObject(json);
	
		jsnobj.optInt("code");
		jsnobj.optString("message");
		 JSONArray collects = jsnobj.optJSONArray("collects");
	     LogUtil.d(TAG, "collects:[ " + collects +"]");
	     if (collects != null) {
	 		for (int i = 0; i < collects.length(); i++) {
	 			// Each entry of "collects" carries its own "id", stored as bookId, and a nested
	 			// "course" object with the course details.
	 			JSONObject item = collects.optJSONObject(i).optJSONObject("course");
				CollectionRecord cllRecords = new CollectionRecord();	
				cllRecords.userId = user;
				// getLong throws JSONException when "id" is missing, which ends the loop in the
				// catch below and returns only the entries parsed so far.
				cllRecords.bookId = collects.optJSONObject(i).getLong("id");
				cllRecords.bookIntroduction = (item.optString("classInfo")).trim();
				cllRecords.bookName = (item.optString("className")).trim();
				cllRecords.speakerName = (item.optString("classTeacher")).trim();
				//固定的本地封面路径
				cllRecords.bookCoverLocalPath = "/sdcard/mypicture/1.png";
 				cllRecords.bookCoverUrl = (item.optString("classPic")).trim();
				// courseId comes from the nested course's "id", while bookId comes from the outer
				// entry.
				cllRecords.courseId=item.getLong("id");
				list.add(cllRecords);
	 		}
		} 
	} catch (JSONException e) {
		LogUtil.e(TAG, "JSONException e:", e);
	}
		
	return list;
	}
	
	public void sendLoadMessage(Message message,long userId){
		
		HttpEngine.getInstance().addOrders(HttpOrders.COLLECTION, getCollectionJSONObject(userId), message);

	}
	
	private final JSONObject getCollectionJSONObject(long useId){
		JSONObject jsonObject = new JSONObject();
		try {
			// Load request with command 8, asking only for page 0 with up to 20 favourites.
			jsonObject.put("command", 8);
			jsonObject.put("userId", useId);
			JSONObject page = new JSONObject();
			page.put("pageNum", 0);
			page.put("pageSize", 20);
			jsonObject.put("page", page);

		} catch (JSONException e) {
			LogUtil.e(TAG, "", e);
		}
		LogUtil.d(TAG, "jsonObject:[" + jsonObject + "]");
		return jsonObject;
	}
}
