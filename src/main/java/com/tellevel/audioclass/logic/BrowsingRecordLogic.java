/*
 * Reads and writes browsing records in the local database through BrowsingRecordesDbUtil. Records
 * for one user are loaded with the highest _id first and mapped column by column into entities.
 * InsertOrUpdate uses that list to update a matching record or to insert a new one.
 */
package com.tellevel.audioclass.logic;

import android.database.Cursor;

import com.tellevel.audioclass.database.BrowsingRecordesDbUtil;
import com.tellevel.audioclass.entity.BrowsingRecorde;
import com.tellevel.audioclass.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BrowsingRecordLogic {

	private static final String TAG = "BrowsingRecordLogic";
	private BrowsingRecordesDbUtil browDbUtil;
	/**
	 * Sort clause passed to every list query, so rows with a higher _id come first.
	 */
	private String orderBy = "_id" + "  desc";

	public BrowsingRecordLogic() {

		browDbUtil = new BrowsingRecordesDbUtil();
	}

	/**
	 * 
	 * @param id
	 * @return List<BrowsingRecorde>
	 */
	public List<BrowsingRecorde> getBrowsingRecordsList(long id) {
		Cursor c = null;
		List<BrowsingRecorde> list = new ArrayList<BrowsingRecorde>();
		try {
			// The user id is matched as a quoted string, and the cursor is handed back to
			// closeDataBase even if mapping throws.
			c = browDbUtil.findBySelection("userid="+"'"+id+"'", null, orderBy);
			if (c != null && c.moveToFirst()) {
				do {
					BrowsingRecorde BrowsingRecorde = getBrowsingRecord(c);
					list.add(BrowsingRecorde);
				} while (c.moveToNext());
				
			}
		} finally {
			browDbUtil.closeDataBase(c);
		}
		return list;
	}

	/**
	 * 
	 * @param c
	 * @return BrowsingRecorde
	 */
	private BrowsingRecorde getBrowsingRecord(Cursor c) {
		BrowsingRecorde browRecorde = new BrowsingRecorde();

		// Columns are looked up by name, so the names must match the table that
		// BrowsingRecordesDbUtil creates.
		browRecorde.id = c.getInt(c.getColumnIndex("_id"));
		browRecorde.userId = c.getLong(c.getColumnIndex("userid"));
		browRecorde.bookId = c.getInt(c.getColumnIndex("bookid"));
		browRecorde.lessonId = c.getLong(c.getColumnIndex("lessonid"));
		browRecorde.lessonSection = c.getLong(c.getColumnIndex("lessonsection"));
		browRecorde.lessonName = c.getString(c.getColumnIndex("lessonname"));
		browRecorde.browsingDate = c.getLong(c.getColumnIndex("browsing_date"));
		browRecorde.browsingBookName = c.getString(c.getColumnIndex("browsing_bookname"));
		browRecorde.speakerName = c.getString(c.getColumnIndex("speaker"));
		return browRecorde;
	}

	/**
	 * 
	 * @param id
	 * @return boolean
	 */
	public boolean deleteBrowsingRecord(long[] id) {
		return browDbUtil.delete(id);
	}

	/**
	 * 
	 * @param values
	 * @return long
	 */
	public long insertBrowsingRecord(BrowsingRecorde values) {
		LogUtil.d(TAG, "insert**************: " + values);
		return browDbUtil.insert(values);
		
	}

	/**
	 * 
	 * @param values
	 * @param id
	 * @return boolean
	 */
	public boolean updateBrowsingRecorde(BrowsingRecorde values, long id) {
		return browDbUtil.update(values, id);
	}
	
	/**
	 * 已存在同一用户、同一书籍、同一章节的记录则更新，否则插入
	 * @param value
	 * @return boolean
	 */
	public boolean InsertOrUpdate(BrowsingRecorde value){
		   LogUtil.d(TAG, "BrowsingRecorde value: " + value);
		   // The whole list for the user is loaded and searched in memory, so the cost grows with
		   // that user's record count.
		   List<BrowsingRecorde> list = getBrowsingRecordsList(value.userId);
		   LogUtil.d(TAG, "List<BrowsingRecorde> list: " + list);
		   if (list.size()>0) {
			for (int i = 0; i < list.size(); i++) {
			   LogUtil.d(TAG, "list: " + list);
				// A match needs the same book, user and lessonSection; only the first match, in
				// _id-descending order, is updated.
				if ((list.get(i).bookId == value.bookId )&&(list.get(i).userId == value.userId )&&(list.get(i).lessonSection == value.lessonSection  )) {
					return updateBrowsingRecorde(value, list.get(i).id);
				}
			}
			// A negative id from insert is reported as false.
			long result =insertBrowsingRecord(value);
			if (result < 0) {
				LogUtil.d(TAG, "List<BrowsingRecorde> list: " + list);
				return false;
			} else {
				LogUtil.d(TAG, "Have insert BrowsingRecorde : " + value);
				return true;
			}
		   }
		   else {
			   LogUtil.d(TAG, "list: " + list);
			   // An empty list takes the same insert path as a list with no match.
			   long result=insertBrowsingRecord(value);
			   if (result< 0) {
					return false;
				} else {
					LogUtil.d(TAG, "Have insert BrowsingRecorde : " + value);
					return true;
				}

			
		}
	}

}
