/*
 * Reads and writes per-user listening records through ListeningRecordsDbUtil. Queries select rows
 * by quoted userid, bookid and lessonid literals and order them by _id descending, so the newest
 * row comes first; getListeningRecord maps each row to a ListeningRecorde. InsertOrUpdate updates
 * the row matching the same user, book and section, or inserts one if none matches.
 * getLastRecordTime and getTotalTimeLength read a lesson's saved playback position and length from
 * the newest matching row.
 */
package com.tellevel.audioclass.logic;

import android.database.Cursor;

import com.tellevel.audioclass.database.ListeningRecordsDbUtil;
import com.tellevel.audioclass.entity.ListeningRecorde;
import com.tellevel.audioclass.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 收听记录
 */
public class ListeningRecordLogic {
	private final static String TAG = "ListeningRecordLogic";
	private ListeningRecordsDbUtil lisDbUtil = new ListeningRecordsDbUtil();
	/**
	 * Newest rows first; the lookups below rely on this to find the latest record at index 0.
	 */
	private String orderBy = "_id  desc";

	/**
	 * 获取指定用户的数据
	 * 
	 * @return
	 */
	public List<ListeningRecorde> getListeningRecordsList(long userId) {
		List<ListeningRecorde> lisRecordelist = new ArrayList<ListeningRecorde>();
		Cursor cursor = null;
		try {
			// The id is written as a quoted literal, so userId 42, for example, gives userid='42'.
			String selection = "userid='" + userId + "'";
			cursor = lisDbUtil.findBySelection(selection, null, orderBy);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					lisRecordelist.add(getListeningRecord(cursor));
				} while (cursor.moveToNext());
			}
		} finally {
			// Runs even if mapping a row throws, so whatever the query returned, including null,
			// is passed to closeDataBase in every case.
			lisDbUtil.closeDataBase(cursor);
		}
		return lisRecordelist;
	}

	/**
	 * 从cursor中读取实体
	 * 
	 * @param cursor
	 * @return
	 */
	private ListeningRecorde getListeningRecord(Cursor cursor) {
		// Columns are looked up by name, so the mapping depends on the table's column names, not
		// on their order.
		ListeningRecorde lisRecorde = new ListeningRecorde();

		lisRecorde.id = cursor.getLong(cursor
				.getColumnIndex("_id"));
		lisRecorde.userId = cursor.getLong(cursor
				.getColumnIndex("userid"));
		lisRecorde.bookId = cursor.getLong(cursor
				.getColumnIndex("bookid"));
		lisRecorde.lessonId = cursor.getLong(cursor
				.getColumnIndex("lessonid"));
		lisRecorde.lessonName = cursor.getString(cursor
				.getColumnIndex("lessonname"));
		lisRecorde.listeningDate = cursor.getLong(cursor
				.getColumnIndex("listening_date"));
		lisRecorde.listeningBookName = cursor.getString(cursor
				.getColumnIndex("listening_bookname"));
		lisRecorde.listeningBookSection = cursor.getLong(cursor
				.getColumnIndex("listening_booksection"));
		lisRecorde.speakerName = cursor.getString(cursor
				.getColumnIndex("speaker"));
		// totallength is read into durationPosition and currentposition into currentPosition, both
		// as ints.
		lisRecorde.durationPosition = cursor
				.getInt(cursor
						.getColumnIndex("totallength"));
		lisRecorde.currentPosition = cursor
				.getInt(cursor
						.getColumnIndex("currentposition"));
		return lisRecorde;
	}

	public boolean deleteListeningRecord(long[] ids) {
		return lisDbUtil.delete(ids);
	}

	/**
	 * Returns the helper's insert result; InsertOrUpdate treats a negative value as failure.
	 */
	public long insertListeningRecord(ListeningRecorde listeningRecorde) {
		LogUtil.d(TAG, "currentPosition:[" + listeningRecorde.currentPosition + "]");
		LogUtil.d(TAG, "durationPosition:[" + listeningRecorde.durationPosition + "]");
		return lisDbUtil.insert(listeningRecorde);
	}

	public boolean updateListeningRecord(ListeningRecorde listeningRecorde, long id) {
		return lisDbUtil.update(listeningRecorde, id);
	}
	
	/**
	 * 保存课程播放记录
	 * @param listeningRecorde
	 * @return
	 */
	public boolean InsertOrUpdate(ListeningRecorde listeningRecorde) {
		// Matching uses book and section, not lesson. The first match in newest-first order is
		// updated under its existing row id with the new values.
		List<ListeningRecorde> lisRecordelist = getListeningRecordsList(listeningRecorde.userId);
		if (lisRecordelist.size() > 0) {
			for (int i = 0; i < lisRecordelist.size(); i++) {
				if ((lisRecordelist.get(i).bookId == listeningRecorde.bookId)
						&& (lisRecordelist.get(i).userId == listeningRecorde.userId)
						&& (lisRecordelist.get(i).listeningBookSection == listeningRecorde.listeningBookSection)) {
					return updateListeningRecord(listeningRecorde, lisRecordelist.get(i).id);
				}
			}
			// No row matched. A negative insert result counts as failure.
			return insertListeningRecord(listeningRecorde) >= 0;
		} else {
			// With no rows for the user, the record is inserted without any matching.
			return insertListeningRecord(listeningRecorde) >= 0;
		}
	}

	/**
	 * 获得某一课程已经播放的位置
	 * @param userId
	 * @param bookId
	 * @param lessonId
	 * @return
	 */
	public int getLastRecordTime(long userId, long bookId, long lessonId) {
		int currenttime = 0;
		List<ListeningRecorde> lisRecordelist = new ArrayList<ListeningRecorde>();
		Cursor cursor = null;
		try {
			String userSelection = "userid='" + userId + "'";
			String bookSelection = "bookid='" + bookId  + "'";
			String lessonSelection = "lessonid='" + lessonId + "'";
			// All three conditions must hold, and rows come back newest first.
			cursor = lisDbUtil.findBySelection(userSelection + " AND " + bookSelection + " AND " + lessonSelection,
					null, orderBy);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					lisRecordelist.add(getListeningRecord(cursor));
				} while (cursor.moveToNext());
			}
		} finally {
			lisDbUtil.closeDataBase(cursor);
		}
		// Only the newest row counts: with rows _id 9 at position 120 and _id 4 at position 30,
		// the result is 120. A stored position of zero or below, or no row at all, gives 0.
		if (lisRecordelist.size() > 0) {
			if (lisRecordelist.get(0).currentPosition > 0) {
				currenttime = lisRecordelist.get(0).currentPosition;
			} else {
				currenttime = 0;
			}
		}
		LogUtil.d(TAG, "currenttime:[" + currenttime + "]");
		return currenttime;
	}

	/**
	 * 获取某一课程总时长
	 * @param userId
	 * @param bookId
	 * @param lessonId
	 * @return
	 */
	public int getTotalTimeLength(long userId, long bookId, long lessonId) {
		int totallength = 0;
		List<ListeningRecorde> lisRecordelist = new ArrayList<ListeningRecorde>();
		Cursor cursor = null;
		try {
			String userSelection = "userid='" + userId + "'";
			String bookSelection = "bookid='" + bookId  + "'";
			String lessonSelection = "lessonid='" + lessonId + "'";
			cursor = lisDbUtil.findBySelection(userSelection + " AND " + bookSelection + " AND " + lessonSelection,
					null, orderBy);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					lisRecordelist.add(getListeningRecord(cursor));
				} while (cursor.moveToNext());
			}
		} finally {
			lisDbUtil.closeDataBase(cursor);
		}
		// Same lookup as getLastRecordTime; the newest row's length is returned only if it is
		// positive, otherwise 0.
		if (lisRecordelist.size() > 0 && lisRecordelist.get(0).durationPosition > 0) {
			totallength = lisRecordelist.get(0).durationPosition;
		}
		return totallength;
	}
}
