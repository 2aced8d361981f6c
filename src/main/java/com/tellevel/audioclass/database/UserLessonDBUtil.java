/*
 * Reads and writes rows of the user_lesson table, which link a user to a course and lesson.
 * DataBaseUtil supplies the querying and inserting, and this class maps between UserChapterEntity
 * fields and columns. One lazily created instance is shared through getDB.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.entity.Chapter;
import com.tellevel.audioclass.entity.UserChapterEntity;
import com.tellevel.audioclass.utils.LogUtil;

import java.util.List;

public class UserLessonDBUtil extends DataBaseUtil<UserChapterEntity>{
	private static UserLessonDBUtil db;
	private static final String TAG = "UserLessonDBUtil";
	private final String TABLE_NAME = "user_lesson";
	private final String COLUMN_ID = "_id";
	private final String COLUMN_URSR_ID = "user_id";
	private final String COLUMN_COURSE_ID = "course_id";
	private final String COLUMN_LESSON_ID = "lesson_id";
	private UserLessonDBUtil() {
		super("UserLessonDBUtil");
	}
	public static UserLessonDBUtil getDB(){
		if(db == null)
			db = new UserLessonDBUtil();
		return db;
	}
	@Override
	public ContentValues getContentValues(UserChapterEntity value) {
		// _id is left out so SQLite assigns it through AUTOINCREMENT.
		ContentValues values = new  ContentValues();
		values.put(COLUMN_COURSE_ID, value.courseID);
		values.put(COLUMN_URSR_ID, value.userID);
		values.put(COLUMN_LESSON_ID, value.lessonID);
		return values;
	}

	@Override
	public UserChapterEntity create(Cursor cursor) {
		UserChapterEntity temp = new UserChapterEntity();
		// getColumnIndex looks columns up by name, so the cursor must include every column listed
		// in getQueryKeyList.
		temp.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
		temp.courseID = cursor.getLong(cursor.getColumnIndex(COLUMN_COURSE_ID));
		temp.lessonID = cursor.getLong(cursor.getColumnIndex(COLUMN_LESSON_ID));
		temp.userID = cursor.getLong(cursor.getColumnIndex(COLUMN_URSR_ID));
		return temp;
	}

	@Override
	protected String[] getQueryKeyList() {
		return new String[] {COLUMN_ID, COLUMN_LESSON_ID,
                COLUMN_COURSE_ID, COLUMN_URSR_ID };
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	public boolean haveChapter(long userID , Chapter chapter){
		LogUtil.d(TAG, "userid: " + userID + "Chapter: [" + chapter.toString() + "]");
        // Values are quoted into the text, e.g. user 7, course 3, lesson 12 gives "user_id='7' AND
        // course_id='3' AND lesson_id='12'".
        String selection = COLUMN_URSR_ID + "=" + "'" + userID + "'" + " AND "
                + COLUMN_COURSE_ID + "=" + "'" + chapter.courseId + "'" + " AND "
                + COLUMN_LESSON_ID +"="+ "'" + chapter.lessonId + "'";
        // A row matching user, course and lesson together counts as owning the chapter.
        Cursor mCursor = findBySelection( selection, null, null);

        boolean result;
        if(mCursor.getCount() > 0){
            result = true;
        } else {
            result = false;
        }
        closeDataBase(mCursor);
        return result;
	}
	/**
	 * Only inserts entries with no existing row for the same user, course and lesson. Existing
	 * rows are left unchanged.
	 */
	public void insertOrUpdate(List<UserChapterEntity> list){
		Cursor cursor ;
		for( UserChapterEntity userChapter: list){
			cursor = findBySelection(COLUMN_URSR_ID+"="+"'"+ userChapter.userID + "'"+" AND "+
                    COLUMN_COURSE_ID+"="+"'" + userChapter.courseID + "'"+" AND "+
                    COLUMN_LESSON_ID+"="+"'" + userChapter.lessonID + "'" ,null ,null);
			if(!cursor.moveToFirst()){
				insert(userChapter);
			}
			// Each cursor is closed inside the loop so one per entry is not held open.
			cursor.close();
		}
		// Runs even for an empty list, when no query was made.
		closeDataBase(null);
	}
}
