/*
 * Maps BrowsingRecorde entities to rows of the browsing_records table for DataBaseUtil, which runs
 * the queries through the overridden table name, column list, cursor reader and ContentValues
 * builder. Each record links a user to a book and a lesson and holds the lesson name and section,
 * the book name, the speaker and a browsing date stored as a long. Instances come from the public
 * constructor; this class keeps no shared instance.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.entity.BrowsingRecorde;

public class BrowsingRecordesDbUtil extends DataBaseUtil<BrowsingRecorde> {
    private static final String TAG = "BrowsingRecordesDbUtil";
    private String TABLENAME = "browsing_records";

    private String ID = "_id";
    private String USER_ID = "userid";
    private String BOOK_ID = "bookid";
    private String LESSON_ID = "lessonid";
    private String LESSON_NAME = "lessonname";
    private String LESSON_SECTION = "lessonsection";
    private String BROWSING_DATE = "browsing_date";
    private String BROWSING_BOOKNAME = "browsing_bookname";
    private String SPEAKER = "speaker";

    public BrowsingRecordesDbUtil() {
	super(TAG);
    }

    @Override
    protected String[] getQueryKeyList() {
	// This projection must contain every column that create reads, because create looks each one
	// up by name.
	String[] keys = { ID, BOOK_ID, USER_ID, LESSON_ID, LESSON_SECTION, LESSON_NAME, BROWSING_DATE, BROWSING_BOOKNAME, SPEAKER };
	return keys;
    }

    @Override
    protected String getTableName() {
	return TABLENAME;
    }

    @Override
    public ContentValues getContentValues(BrowsingRecorde value) {
	ContentValues outCv = new ContentValues();
	// A null record produces an empty ContentValues instead of an exception. _id is never put
	// here, so writes built from this leave the row key untouched.
	if (value != null) {
	    outCv.put(USER_ID, value.userId);
	    outCv.put(BOOK_ID, value.bookId);
	    outCv.put(LESSON_ID, value.lessonId);
	    outCv.put(LESSON_NAME, value.lessonName);
	    outCv.put(LESSON_SECTION, value.lessonSection);
	    outCv.put(BROWSING_DATE, value.browsingDate);
	    outCv.put(BROWSING_BOOKNAME, value.browsingBookName);
	    outCv.put(SPEAKER, value.speakerName);
	}
	return outCv;
    }

    @Override
    public BrowsingRecorde create(Cursor cursor) {
	BrowsingRecorde browRecorde = new BrowsingRecorde();
	// The row key is read as an int, while the user, book and lesson ids beside it are read as
	// longs.
	browRecorde.id = cursor.getInt(cursor.getColumnIndex(ID));
	browRecorde.userId = cursor.getLong(cursor.getColumnIndex(USER_ID));
	browRecorde.bookId = cursor.getLong(cursor.getColumnIndex(BOOK_ID));
	browRecorde.lessonId = cursor.getLong(cursor.getColumnIndex(LESSON_ID));
	browRecorde.lessonSection = cursor.getLong(cursor.getColumnIndex(LESSON_SECTION));
	browRecorde.lessonName = cursor.getString(cursor.getColumnIndex(LESSON_NAME));
	browRecorde.browsingDate = cursor.getLong(cursor.getColumnIndex(BROWSING_DATE));
	browRecorde.browsingBookName = cursor.getString(cursor.getColumnIndex(BROWSING_BOOKNAME));
	browRecorde.speakerName = cursor.getString(cursor.getColumnIndex(SPEAKER));
	return browRecorde;
    }

}
