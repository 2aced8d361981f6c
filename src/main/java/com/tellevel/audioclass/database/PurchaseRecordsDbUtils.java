/*
 * Maps purchase records between PurchaseRecords objects and rows of its table, relying on
 * DataBaseUtil for all reads and writes. With no constructor of its own it uses the base
 * no-argument one, so its log tag becomes "PurchaseRecordsDbUtils".
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.entity.PurchaseRecords;

public class PurchaseRecordsDbUtils extends DataBaseUtil<PurchaseRecords>{
	private String TABLENAME = "purchchase_records";
	private String ID = "_id";
	private String USER_ID = "userid";
	private String BOOK_ID = "bookid";
	private String LESSON_ID = "lessonid";
	private String LESSON_NAME = "lesson_name";
	private String PURCHASE_DATE = "purchase_date";
	private String PURCHASE_BOOKNAME = "purchase_bookname";
	private String PRICE = "price";

	
	@Override
	public ContentValues getContentValues(PurchaseRecords value) {
		ContentValues contentValues  = new ContentValues();
		// A null record yields empty ContentValues; _id is never written, so the database assigns
		// it on insert.
		if(value!=null){
			contentValues.put(USER_ID, value.userId);
			contentValues.put(BOOK_ID, value.bookId);
			contentValues.put(LESSON_ID, value.lessonId);
			contentValues.put(PURCHASE_DATE, value.purchaseDate);
			contentValues.put(PURCHASE_BOOKNAME,value.purchaseBookName);
			contentValues.put(LESSON_NAME, value.lessonName);
			contentValues.put(PRICE, value.price);
		}
		return contentValues;
	}

	@Override
	public PurchaseRecords create(Cursor cursor) {
		PurchaseRecords purchaseRecords = new PurchaseRecords();
		// create leaves _id unread even though getQueryKeyList fetches it.
		purchaseRecords.lessonId = cursor.getLong(cursor.getColumnIndex(LESSON_ID));
		purchaseRecords.lessonName = cursor.getString(cursor.getColumnIndex(LESSON_NAME));
		purchaseRecords.userId = cursor.getLong(cursor.getColumnIndex(USER_ID));
		purchaseRecords.bookId = cursor.getLong(cursor.getColumnIndex(BOOK_ID));
		purchaseRecords.purchaseDate = cursor.getLong(cursor.getColumnIndex(PURCHASE_DATE));
		purchaseRecords.purchaseBookName = cursor.getString(cursor.getColumnIndex(PURCHASE_BOOKNAME));
		// Price is read back as text with getString.
		purchaseRecords.price = cursor.getString(cursor.getColumnIndex(PRICE));
		return purchaseRecords;
	}

	@Override
	protected String[] getQueryKeyList() {
		// ID comes first, so inherited get, update and delete match on _id.
		String[] columns = {ID, USER_ID,BOOK_ID, LESSON_ID,
				PURCHASE_DATE, PURCHASE_BOOKNAME, LESSON_NAME, PRICE};
		return columns;
	}

	@Override
	protected String getTableName() {
		return TABLENAME;
	}

}
