/*
 * Stores which categories each course belongs to in course_cate, one row per course–category pair,
 * and reads them back as CourseCate objects through the DataBaseUtil hooks. A single shared
 * instance comes from getDB. The lookups by course id and by category id share createFromCursor.
 * That method also fills each result's category name by querying BaseCateDBUtil, so reading these
 * link rows depends on the base_cate table as well.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.entity.CourseCate;

import java.util.ArrayList;
import java.util.List;

/**
 * 专辑分类数据操作类
 * 
 */
public class CourseCateDBUtil extends DataBaseUtil<CourseCate> {
    private static final String TAG = "CourseCateDBUtil";
    private static CourseCateDBUtil db;

    /** 表名 */
    private final String TABLE_NAME = "course_cate";

    private final String ID = "_id";
    protected final String COURSE_ID = "course_id";
    protected final String CATE_ID = "cate_id";

    private CourseCateDBUtil() {
	super(TAG);
    }

    /**
     * Creates the shared instance lazily on the first call; every later call returns that same
     * object.
     */
    public static CourseCateDBUtil getDB() {
	if (db == null) {
	    db = new CourseCateDBUtil();
	}
	return db;
    }

    @Override
    public ContentValues getContentValues(CourseCate value) {
	ContentValues values = new ContentValues();
	values.put(COURSE_ID, value.courseId);
	values.put(CATE_ID, value.cateId);
	return values;
    }

    @Override
    public CourseCate create(Cursor cursor) {
	// This override leaves cateName unset; only createFromCursor fills it in.
	CourseCate result = new CourseCate();
	result.cateId = cursor.getLong(cursor.getColumnIndex(CATE_ID));
	result.courseId = cursor.getLong(cursor.getColumnIndex(COURSE_ID));

	return result;
    }

    @Override
    protected String[] getQueryKeyList() {
	return new String[] { ID, COURSE_ID, CATE_ID };
    }

    @Override
    protected String getTableName() {
	return TABLE_NAME;
    }

    /**
     * 根据专辑ID查询专辑分类
     * 
     * @param courseId
     * @return
     */
    public List<CourseCate> findByCourseID(long courseId) {
	StringBuilder sbSelect = new StringBuilder();
	sbSelect.append(COURSE_ID).append("='").append(courseId).append("'");
	// No sort order is given, so rows come back in the database's order. A course filed under
	// three categories yields three entries.
	Cursor cursor = findBySelection(sbSelect.toString(), null, null);

	List<CourseCate> result = createFromCursor(cursor);

	// The cursor is closed only after createFromCursor has read every row, including the nested
	// name lookups.
	closeDataBase(cursor);
	return result;
    }

    /**
     * 根据分类ID查询专辑分类
     * 
     * @param cateId
     * @return
     */
    public List<CourseCate> findByCateId(long cateId) {
	StringBuilder sbSelect = new StringBuilder();
	sbSelect.append(CATE_ID).append("='").append(cateId).append("'");
	Cursor cursor = findBySelection(sbSelect.toString(), null, null);

	List<CourseCate> result = createFromCursor(cursor);

	closeDataBase(cursor);
	return result;
    }

    /**
     * Builds one entry per row by walking the cursor with moveToNext. An empty cursor gives an
     * empty list.
     */
    private List<CourseCate> createFromCursor(Cursor cursor) {
	List<CourseCate> result = new ArrayList<CourseCate>();
	CourseCate courseCate;
	while (cursor.moveToNext()) {
	    courseCate = new CourseCate();
	    courseCate.courseId = cursor.getLong(cursor.getColumnIndex(COURSE_ID));
	    courseCate.cateId = cursor.getLong(cursor.getColumnIndex(CATE_ID));
	    // This adds one extra query per row. The name is an empty string when base_cate has no row
	    // for this cate_id.
	    courseCate.cateName = BaseCateDBUtil.getDB().findByCateId(courseCate.cateId);
	    result.add(courseCate);
	}

	return result;
    }
}
