/*
 * Stores each course's lessons in the lesson table and reads them back as Chapter objects through
 * the DataBaseUtil hooks. A single shared instance comes from getDB. Lookups select by course_id
 * and lesson_id. getChapter, getNext and getPrevious also set the buy flag on each result by
 * asking UserLessonDBUtil whether the current user from PreferenceUtil owns that lesson.
 * insertOrUpdate syncs a list: it updates rows that match on course and lesson id and inserts the
 * rest.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.entity.Chapter;
import com.tellevel.audioclass.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频课程数据库
 * 
 */
public class ChapterDBUtil extends DataBaseUtil<Chapter> {
    private static final String TAG = "ChapterDBUtil";
    private static ChapterDBUtil db;

    private final String TABLE_ID = "_id";
    /**
     * This column name is public, unlike the others.
     */
    public final String COURSE_ID = "course_id";
    private final String LESSON_ID = "lesson_id";
    private final String LESSON_NAME = "lesson_name";
    private final String LESSON_PRICE = "price";
    private final String LESSON_WEB = "webUrl";
    private final String LESSON_AUDIO = "audioUrl";
    private final String LESSON_GRADATION = "gradation";
    private final String LESSON_SEQUENCE = "sequence";
    private final String LESSON_LEVEL = "level";
    private final String LESSON_TIME = "time";

    private ChapterDBUtil() {
	super(TAG);
    }

    /**
     * Creates the shared instance lazily on the first call and returns it on every call after.
     */
    public static ChapterDBUtil getDB() {
	if (db == null) {
	    db = new ChapterDBUtil();
	}
	return db;
    }

    @Override
    public ContentValues getContentValues(Chapter value) {
	ContentValues values = new ContentValues();
	values.put(COURSE_ID, value.courseId);
	values.put(LESSON_ID, value.lessonId);
	values.put(LESSON_NAME, value.lessonName);
	values.put(LESSON_PRICE, value.price);
	values.put(LESSON_WEB, value.webUrl);
	values.put(LESSON_AUDIO, value.audioUrl);
	values.put(LESSON_GRADATION, value.gradation);
	values.put(LESSON_SEQUENCE, value.sequence);
	values.put(LESSON_LEVEL, value.level);
	values.put(LESSON_TIME, value.timeLength);
	return values;
    }

    @Override
    public Chapter create(Cursor cursor) {
	Chapter course = new Chapter();

	// create does not read _id back; a Chapter carries only the course and lesson keys.
	course.courseId = cursor.getLong(cursor.getColumnIndex(COURSE_ID));
	course.lessonId = cursor.getLong(cursor.getColumnIndex(LESSON_ID));
	course.lessonName = cursor.getString(cursor.getColumnIndex(LESSON_NAME));
	course.price = cursor.getDouble(cursor.getColumnIndex(LESSON_PRICE));
	course.webUrl = cursor.getString(cursor.getColumnIndex(LESSON_WEB));
	course.audioUrl = cursor.getString(cursor.getColumnIndex(LESSON_AUDIO));
	course.gradation = cursor.getInt(cursor.getColumnIndex(LESSON_GRADATION));
	course.sequence = cursor.getInt(cursor.getColumnIndex(LESSON_SEQUENCE));
	course.level = cursor.getInt(cursor.getColumnIndex(LESSON_LEVEL));
	course.timeLength = cursor.getString(cursor.getColumnIndex(LESSON_TIME));
	return course;
    }

    @Override
    protected String[] getQueryKeyList() {
	return new String[] { TABLE_ID, COURSE_ID, LESSON_ID, LESSON_NAME, LESSON_PRICE, LESSON_WEB, LESSON_AUDIO, LESSON_GRADATION, LESSON_SEQUENCE, LESSON_LEVEL, LESSON_TIME };
    }

    @Override
    protected String getTableName() {
	return "lesson";
    }

    /**
     * 根据课程ID，查这门课程下面所有的课时
     * 
     * @param courseId
     * @return
     */
    public List<Chapter> findByCourseID(long courseId) {
	List<Chapter> result = new ArrayList<Chapter>();
	Cursor cursor = null;
	try {
	    // 按level降序排,再按gradation排序
	    StringBuilder sbSelect = new StringBuilder();
	    sbSelect.append(COURSE_ID).append("='").append(courseId).append("'");

	    // Example: rows with levels 2, 1, 2 and gradations 5, 1, 3 come back as (2, 3), (2, 5),
	    // (1, 1). If an exception occurs, it is logged and the lessons read so far are returned.
	    cursor = findBySelection(sbSelect.toString(), null, LESSON_LEVEL + " DESC, " + LESSON_GRADATION);
	    while (cursor.moveToNext()) {
		result.add(create(cursor));
	    }
	} catch (Exception e) {
	    LogUtil.e(TAG, "", e);
	} finally {
	    closeDataBase(cursor);
	}

	return result;
    }

    /**
     * 根据课时ID，获取课时
     * 
     * @param courseId
     * @param lessonId
     * @return
     */
    public Chapter getChapter(long courseId, long lessonId) {
	Chapter lesson = null;
	// 获取课时
	StringBuilder sbSelect = new StringBuilder();
	sbSelect.append(COURSE_ID).append("='").append(courseId).append("'").append(" AND ").append(LESSON_ID).append("='").append(lessonId).append("'");
	Cursor cursor = findBySelection(sbSelect.toString(), null, null);
	// Only the first row matching both ids is used. The method returns null when no row matches.
	if (cursor.moveToFirst()) {
	    lesson = create(cursor);
	}

	// 查询是否已经购买
	if (lesson != null) {
	    // The buy flag is set only for a lesson that was found. This lookup runs before this
	    // method's cursor is closed.
	    lesson.buy = UserLessonDBUtil.getDB().haveChapter(PreferenceUtil.getUserAgent().userID, lesson);
	}

	closeDataBase(cursor);
	return lesson;
    }

    /**
     * 根据课时，获取下一节课时
     * 
     * @param lesson
     * @return
     */
    public Chapter getNext(Chapter lesson) {
	Chapter tmp = null;
	// 查询这个课程的所有课时
	StringBuilder sbSelect = new StringBuilder();
	sbSelect.append(COURSE_ID).append("='").append(lesson.courseId).append("'");
	// Ascending gradation order makes the row after the first match the next lesson. Example:
	// gradations 1, 2, 3 with the lesson at 2 yield 3. If the match is the last row, the inner
	// moveToNext fails, the outer loop ends too, and null is returned.
	Cursor cursor = findBySelection(sbSelect.toString(), null, LESSON_GRADATION);
	// 找到和当前课时次序相同的课时,其后一条即为下一个课时
	while (cursor.moveToNext()) {
	    if (cursor.getInt(cursor.getColumnIndex(LESSON_GRADATION)) == lesson.gradation) {
		if (cursor.moveToNext()) {
		    tmp = create(cursor);
		    break;
		}
	    }
	}
	if (tmp != null) {
	    tmp.buy = UserLessonDBUtil.getDB().haveChapter(PreferenceUtil.getUserAgent().userID, tmp);
	}
	closeDataBase(cursor);
	return tmp;
    }

    /**
     * 根据课时，获取上一节课课时
     * 
     * @param lesson
     * @return
     */
    public Chapter getPrevious(Chapter lesson) {
	Chapter tmp = null;
	// 查询这个课程的所有课时
	StringBuilder sbSelect = new StringBuilder();
	sbSelect.append(COURSE_ID).append("='").append(lesson.courseId).append("'");
	// This repeats the walk in getNext, but in descending gradation order, so the row after the
	// match is the previous lesson. Example: gradations 3, 2, 1 with the lesson at 2 yield 1; the
	// first lesson yields null.
	Cursor cursor = findBySelection(sbSelect.toString(), null, LESSON_GRADATION + " DESC");

	while (cursor.moveToNext()) {
	    if (cursor.getInt(cursor.getColumnIndex(LESSON_GRADATION)) == lesson.gradation) {
		if (cursor.moveToNext()) {
		    tmp = create(cursor);
		    break;
		}
	    }
	}

	if (tmp != null) {
	    tmp.buy = UserLessonDBUtil.getDB().haveChapter(PreferenceUtil.getUserAgent().userID, tmp);
	}
	closeDataBase(cursor);
	return tmp;
    }

    /**
     * 批量更新或插入课时
     * 
     * @param list
     *            课时列表
     */
    public void insertOrUpdate(List<Chapter> list) {
	// Two calls of this method on the shared instance run one after the other, so they cannot both
	// find the same row missing and both insert it.
	synchronized (this) {
	    Cursor cursor = null;
	    // The try covers the whole loop, so an exception on one lesson is logged and every
	    // remaining lesson in the list is skipped.
	    try {
		for (Chapter lesson : list) {
		    StringBuilder sbSelect = new StringBuilder();
		    sbSelect.append(COURSE_ID).append("='").append(lesson.courseId).append("'").append(" AND ").append(LESSON_ID).append("='").append(lesson.lessonId).append("'");
		    cursor = findBySelection(sbSelect.toString(), null, null);
		    if (cursor.moveToFirst()) {
			// The existing row is updated through its _id, so a lesson already stored is
			// overwritten in place rather than duplicated.
			update(lesson, cursor.getLong(cursor.getColumnIndex(TABLE_ID)));
		    } else {
			insert(lesson);
		    }
		    // Each lookup cursor is closed per item; closeDataBase in finally closes the one that
		    // an exception left open.
		    cursor.close();
		}
	    } catch (Exception e) {
		LogUtil.e(TAG, "", e);
	    } finally {
		closeDataBase(cursor);
	    }
	}
    }
}
