/*
 * Maps CollectionRecord entities to rows of the collection_records table for DataBaseUtil, which
 * performs the queries using the table name, column list, cursor reader and ContentValues builder
 * overridden here. A record links a user to a book and a course. It keeps the book's name,
 * introduction and speaker, plus its cover both as a local path and as a URL. Instances come from
 * the public constructor; this class keeps no shared instance.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.entity.CollectionRecord;

public class CollectionClipDbUtil extends DataBaseUtil<CollectionRecord> {
    private static final String TAG = "CollectionClipDbUtil";
    private String TABLENAME = "collection_records";

    private String ID = "_id";
    private String USER_ID = "userid";
    private String BOOK_ID = "bookid";
    private String COURSE_ID = "courseid";
    private String COLLECTION_BOOKNAME = "bookname";
    private String COLLECTION_BOOKINTRODUCTION = "introduction";
    private String SPEAKER = "speaker";
    private String COLLECTION_BOOKCOVER_LOCALPATH = "localpath";
    private String COLLECTION_BOOKCOVER_URL = "coverurl";

    public CollectionClipDbUtil() {
	super(TAG);
    }

    @Override
    protected String[] getQueryKeyList() {
	// Every column that create reads by name must appear in this projection. The _id key comes
	// first.
	String[] keys = { ID, USER_ID, BOOK_ID, COURSE_ID, COLLECTION_BOOKNAME, COLLECTION_BOOKINTRODUCTION, SPEAKER, COLLECTION_BOOKCOVER_LOCALPATH, COLLECTION_BOOKCOVER_URL };
	return keys;
    }

    @Override
    protected String getTableName() {
	return TABLENAME;
    }

    @Override
    public ContentValues getContentValues(CollectionRecord value) {
	ContentValues outCv = new ContentValues();
	// A null record yields an empty ContentValues. _id is never put, so inserts and updates built
	// from this never set the row key.
	if (value != null) {
	    outCv.put(USER_ID, value.userId);
	    outCv.put(BOOK_ID, value.bookId);
	    outCv.put(COURSE_ID, value.courseId);
	    outCv.put(COLLECTION_BOOKNAME, value.bookName);
	    outCv.put(COLLECTION_BOOKINTRODUCTION, value.bookIntroduction);
	    outCv.put(SPEAKER, value.speakerName);
	    outCv.put(COLLECTION_BOOKCOVER_LOCALPATH, value.bookCoverLocalPath);
	    outCv.put(COLLECTION_BOOKCOVER_URL, value.bookCoverUrl);
	}
	return outCv;
    }

    @Override
    public CollectionRecord create(Cursor cursor) {
	CollectionRecord colRecorde = new CollectionRecord();
	// The key is read as an int, while the user, book and course ids are read as longs.
	colRecorde.id = cursor.getInt(cursor.getColumnIndex(ID));
	colRecorde.userId = cursor.getLong(cursor.getColumnIndex(USER_ID));
	colRecorde.bookId = cursor.getLong(cursor.getColumnIndex(BOOK_ID));
	colRecorde.courseId = cursor.getLong(cursor.getColumnIndex(COURSE_ID));
	colRecorde.bookName = cursor.getString(cursor.getColumnIndex(COLLECTION_BOOKNAME));
	colRecorde.bookIntroduction = cursor.getString(cursor.getColumnIndex(COLLECTION_BOOKINTRODUCTION));
	colRecorde.speakerName = cursor.getString(cursor.getColumnIndex(SPEAKER));
	// The cover's local path and URL are separate columns and are read back independently of each
	// other.
	colRecorde.bookCoverLocalPath = cursor.getString(cursor.getColumnIndex(COLLECTION_BOOKCOVER_LOCALPATH));
	colRecorde.bookCoverUrl = cursor.getString(cursor.getColumnIndex(COLLECTION_BOOKCOVER_URL));
	return colRecorde;
    }

}
