/*
 * Maps listening records between ListeningRecorde objects and rows of the listening_records table,
 * with inserts, updates and lookups all inherited from DataBaseUtil. The public constructor allows
 * many instances, but they all share the base class's single database helper.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.entity.ListeningRecorde;

public class ListeningRecordsDbUtil extends DataBaseUtil<ListeningRecorde> {
	private static final String TAG = "ListeningRecordsDbUtil";
	private String TABLENAME = "listening_records";
	private String ID = "_id";
	private String USER_ID = "userid";
	private String BOOK_ID = "bookid";
	private String LESSON_ID = "lessonid";
	private String LESSON_NAME = "lessonname";
	private String LISTENING_DATE = "listening_date";
	private String LISTENING_BOOKNAME = "listening_bookname";
	private String LISTENING_BOOKSECTION = "listening_booksection";
	private String SPEAKER = "speaker";
	private String TOTALLENGTH = "totallength";
	private String CURRENTPOSITION = "currentposition";
	public ListeningRecordsDbUtil(){
		super(TAG);
	}
	@Override
	public ContentValues getContentValues(ListeningRecorde value) {
		ContentValues contentValues = new ContentValues();
		// A null record yields empty ContentValues rather than an exception.
		if(value!=null){
			// _id is not written, so each insert receives a new id from the database.
			contentValues.put(USER_ID, value.userId);
			contentValues.put(BOOK_ID, value.bookId);
			contentValues.put(LISTENING_DATE, value.listeningDate);
			contentValues.put(LESSON_ID, value.lessonId);
			contentValues.put(LESSON_NAME, value.lessonName);
			contentValues.put(LISTENING_BOOKNAME, value.listeningBookName);
			contentValues.put(LISTENING_BOOKSECTION, value.listeningBookSection);
			contentValues.put(SPEAKER, value.speakerName);
			// The totallength column holds the record's durationPosition.
			contentValues.put(TOTALLENGTH,value.durationPosition);
			contentValues.put(CURRENTPOSITION, value.currentPosition);
		}
		return contentValues;
	}

	@Override
	public ListeningRecorde create(Cursor cursor) {
		ListeningRecorde lisRecorde = new ListeningRecorde();
		// Every column read here must appear in getQueryKeyList, since get and findAllList fetch
		// only those columns; getColumnIndex gives -1 for a missing one.
		lisRecorde.id = cursor.getLong(cursor.getColumnIndex(ID));
		lisRecorde.userId = cursor.getLong(cursor.getColumnIndex(USER_ID));
		lisRecorde.bookId = cursor.getLong(cursor.getColumnIndex(BOOK_ID));
		lisRecorde.lessonId = cursor.getLong(cursor.getColumnIndex(LESSON_ID));
		lisRecorde.lessonName = cursor.getString(cursor.getColumnIndex(LESSON_NAME));
		lisRecorde.listeningDate = cursor.getLong(cursor.getColumnIndex(LISTENING_DATE));
		lisRecorde.listeningBookName = cursor.getString(cursor.getColumnIndex(LISTENING_BOOKNAME));
		lisRecorde.listeningBookSection = cursor.getLong(cursor.getColumnIndex(LISTENING_BOOKSECTION));
		lisRecorde.speakerName = cursor.getString(cursor.getColumnIndex(SPEAKER));
		lisRecorde.durationPosition = cursor.getInt(cursor.getColumnIndex(TOTALLENGTH));
		lisRecorde.currentPosition = cursor.getInt(cursor.getColumnIndex(CURRENTPOSITION));
		return lisRecorde;
	}

	@Override
	protected String[] getQueryKeyList() {
		// ID comes first, so inherited get, update and delete match on _id; the rest of the order
		// does not matter because create looks columns up by name.
		String[] columns = {ID,BOOK_ID, USER_ID, LESSON_ID, LESSON_NAME, LISTENING_DATE, 
				LISTENING_BOOKNAME, LISTENING_BOOKSECTION, SPEAKER, TOTALLENGTH, CURRENTPOSITION};
		return columns;
	}

	@Override
	protected String getTableName() {
		return TABLENAME;
	}

}
