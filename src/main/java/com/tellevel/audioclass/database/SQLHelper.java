/*
 * Defines the SQLite schema for the app's single local database and hands out a cached writable
 * handle to it. Android calls onCreate on first open to build every table and two unique indices,
 * and onUpgrade when the version changes, which drops everything and rebuilds through onCreate.
 * Callers go through open(), which reuses the same handle until it is closed. The table-creation
 * strings are the only record of column names, so row-mapping code elsewhere must match them
 * exactly.
 */
package com.tellevel.audioclass.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellevel.audioclass.Application;

public class SQLHelper extends SQLiteOpenHelper {
	/**
	 * Changing this name points the app at a different database file. Raising the version makes
	 * Android run onUpgrade on the existing file.
	 */
	private static final String DATABASE_NAME = "audioclass";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Cached by open() so repeated calls share one connection instead of asking the helper each
	 * time.
	 */
	private SQLiteDatabase db;

	/**
	 * SQLite does not enforce VARCHAR lengths, so the sizes here document intent rather than limit
	 * stored text.
	 */
	private final String CREATE_COURSE_TABLE = 
			"CREATE TABLE course (" +
						"course_id LONG PRIMARY KEY, " +
						"course_name VARCHAR(20), " +					
						"course_lector VARCHAR(20), " +
						"pic_url VARCHAR(50), " +					
						"course_instruction TEXT, " +
						"course_price FLOAT, " +
						"course_level INTEGER)";
	private final String CREATE_BASE_CATE_TABLE=
			"CREATE TABLE base_cate (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"cate_id LONG, " +
					"cate_name VARCHAR(10), " +
					"cate_level INTEGER)";
	private final String CREATE_COURSE_CATE_TABLE=
			"CREATE TABLE course_cate (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"course_id LONG, " +					
					"cate_id LONG)";
	/**
	 * Being unique on course_id alone, this index allows at most one course_cate row per course. A
	 * second category for the same course makes the insert fail.
	 */
	private final String CREATE_INDEX_COURSE_CATE=
			"CREATE UNIQUE INDEX course_cate_index ON course_cate (course_id)";
	private final String DROP_INDEX_COURSE_CATE=
			"DROP INDEX course_cate_index";

	private final String CREATE_LESSON_TABLE=
			"CREATE TABLE lesson (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"course_id LONG, " +
					"lesson_id LONG, " +
					"lesson_name VARCHAR(20), " +
					"price FLOAT, " +
					"webUrl TEXT, " +
					"audioUrl TEXT, " +
					"gradation INTEGER, " +
					"sequence INTEGER, " +
					"level INTEGER, " +
					"time VARCHAR(10))";
	private final String CREATE_USER_LESSON_TABLE=
			"CREATE TABLE user_lesson (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"user_id LONG, " +
					"course_id LONG, " +
					"lesson_id LONG)";
	private final String CREATE_IMG_TABLE=
			"CREATE TABLE img (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"img_url VARCHAR(100), " +
					"img_path VARCHAR(100))";
	/**
	 * Each image URL can be stored once, so img acts as a URL-to-local-path lookup.
	 */
	private final String CREATE_INDEX_IMG_INDEX=
			"CREATE UNIQUE INDEX img_index ON img (img_url)";
	private final String DROP_INDEX_IMG_INDEX=
			"DROP INDEX img_index";
	private final String CREATE_VISIT_TABLE=
			"CREATE TABLE visit (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"user_name VARCHAR(50), " +			
					"lesson_table_id LONG, " +
					"visit_time TIMESTAMP)";	
	
	private final String DROP_TABLE_COURSE = 
			"DROP TABLE IF EXISTS course";
	private final String DROP_TABLE_COURSE_CATE = 
			"DROP TABLE IF EXISTS course_cate";
	private final String DROP_TABLE_LESSON = 
			"DROP TABLE IF EXISTS lesson";
	private final String DROP_TABLE_USERLESSON = 
			"DROP TABLE IF EXISTS user_lesson";
	private final String DROP_TABLE_BASE_CATE = 
			"DROP TABLE IF EXISTS base_cate";
	private final String DROP_TABLE_IMG = 
			"DROP TABLE IF EXISTS img";
	private final String DROP_TABLE_VISIT = 
			"DROP TABLE IF EXISTS visit";
	public SQLHelper() {
		// Application.context must already be set before the first SQLHelper is built, or the
		// helper has no context to locate the file.
		super(Application.context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_COURSE_TABLE);
		db.execSQL(CREATE_LESSON_TABLE);
		db.execSQL(CREATE_IMG_TABLE);
		db.execSQL(CREATE_VISIT_TABLE);
		db.execSQL(CREATE_BASE_CATE_TABLE);
		db.execSQL(CREATE_COURSE_CATE_TABLE);
		db.execSQL(CREATE_PURCHASE_RECORDS);
		db.execSQL(CREATE_BROWSING_RECORDS);
		db.execSQL(CREATE_LISTENING_RECORDS);
		db.execSQL(CREATE_COLLECTION_RECORDS);
		db.execSQL(CREATE_USER_LESSON_TABLE);
		db.execSQL(CREATE_INDEX_COURSE_CATE);
		db.execSQL(CREATE_INDEX_IMG_INDEX);
		// Turns off the database's internal locking on this connection.
		db.setLockingEnabled(false);	

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DROP_INDEX_COURSE_CATE);
		db.execSQL(DROP_INDEX_IMG_INDEX);
		db.execSQL(DROP_PURCHASE_RECORDS);
		db.execSQL(DROP_LISTENING_RECORDS);
		db.execSQL(DROP_COLLECTION_RECORDS);
		db.execSQL(DROP_BROWSING_RECORDS);

		db.execSQL(DROP_TABLE_BASE_CATE);
		db.execSQL(DROP_TABLE_COURSE);
		db.execSQL(DROP_TABLE_COURSE_CATE);
		db.execSQL(DROP_TABLE_IMG);
		db.execSQL(DROP_TABLE_LESSON);
		db.execSQL(DROP_TABLE_USERLESSON);
		db.execSQL(DROP_TABLE_VISIT);
		onCreate(db);
	}
	public SQLiteDatabase open() throws SQLException {
		// A handle that was closed elsewhere is replaced rather than returned, so callers never
		// get a closed database from here.
		if(null==db || !db.isOpen())
			db = getWritableDatabase();
		return db;
	}
	private static final String DROP_PURCHASE_RECORDS = 
			"DROP TABLE IF EXISTS purchchase_records;";
	private static final String DROP_BROWSING_RECORDS = 
			"DROP TABLE IF EXISTS browsing_records;";
	private static final String DROP_LISTENING_RECORDS = 
			"DROP TABLE IF EXISTS listening_records;";
	private static final String DROP_COLLECTION_RECORDS = 
			"DROP TABLE IF EXISTS collection_records;";
	private static final String CREATE_PURCHASE_RECORDS = 
			"CREATE TABLE purchchase_records (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"userid long ," +
					"bookid long," +
					"lessonid long," +
					"purchase_date TIMESTAMP," +
					"purchase_bookname text," +
					"lesson_name text," +
					"price text)";
	private static final String CREATE_BROWSING_RECORDS =
			"CREATE TABLE browsing_records (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
					"bookid INTEGER," +
					"userid LONG," +
					"lessonid LONG," +
					"lessonsection LONG," +
					"lessonname text," +
					"browsing_date TIMESTAMP ," +
					"browsing_bookname text," +
					"speaker text)";
	private static final String CREATE_COLLECTION_RECORDS =
			"CREATE TABLE collection_records (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
					"bookid INTEGER," +
					"userid LONG," +
					"courseid LONG," +
					"bookname text," +
					"introduction text," +
					"speaker text," +
					"localpath text," +
					"coverurl text)";
	private static final String CREATE_LISTENING_RECORDS = 
			"CREATE TABLE listening_records (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
					"bookid LONG," +
					"userid LONG," +
					"lessonid LONG," +
					"lessonname text," +
					"listening_date TIMESTAMP ," +
					"listening_bookname text," +
					"listening_booksection LONG," +
					"speaker text," +
					"totallength LONG," +
					"currentposition LONG)";
}
