/*
 * Maps BaseCate entities to rows of the base_cate table for the generic DataBaseUtil base class.
 * The base class runs queries through the overridden getTableName, getQueryKeyList, create and
 * getContentValues hooks. A single shared instance comes from getDB. Beyond the inherited
 * operations, it adds a default sort for findAllList and a lookup that turns a category id into
 * its name, which CourseCateDBUtil uses to fill in category names.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.entity.BaseCate;
import com.tellevel.audioclass.utils.Utils;

import java.util.List;

/**
 * 专辑基础分类数据操作类
 * 
 */
public class BaseCateDBUtil extends DataBaseUtil<BaseCate> {
    private static final String TAG = "BaseCateDBUtil";
    private static BaseCateDBUtil db;

    /** 表名 */
    private final String TABLE_NAME = "base_cate";

    private final String ID = "_id";
    protected final String CATE_ID = "cate_id";
    protected final String CATE_NAME = "cate_name";
    protected final String CATE_LEVEL = "cate_level";

    private BaseCateDBUtil() {
	super(TAG);
    }

    /**
     * Creates the shared instance lazily on the first call; later calls return that same object.
     */
    public static BaseCateDBUtil getDB() {
	if (db == null) {
	    db = new BaseCateDBUtil();
	}
	return db;
    }

    @Override
    public ContentValues getContentValues(BaseCate value) {
	ContentValues values = new ContentValues();
	values.put(CATE_ID, value.id);
	values.put(CATE_NAME, value.name);
	values.put(CATE_LEVEL, value.level);
	return values;
    }

    @Override
    public BaseCate create(Cursor cursor) {
	BaseCate result = new BaseCate();
	result.id = cursor.getLong(cursor.getColumnIndex(CATE_ID));
	result.name = cursor.getString(cursor.getColumnIndex(CATE_NAME));
	result.level = cursor.getInt(cursor.getColumnIndex(CATE_LEVEL));
	return result;
    }

    @Override
    public List<BaseCate> findAllList(String orderBy) {
	// When Utils.isNull reports orderBy, rows sort by level descending and then by cate_id
	// ascending. Example: rows (level 3, id 9), (1, 4), (3, 2) come out as (3, 2), (3, 9), (1, 4).
	orderBy = Utils.isNull(orderBy) ? CATE_LEVEL + " DESC, " + CATE_ID : orderBy;
	return super.findAllList(orderBy);
    }

    @Override
    protected String[] getQueryKeyList() {
	return new String[] { ID, CATE_ID, CATE_NAME, CATE_LEVEL };
    }

    @Override
    protected String getTableName() {
	return TABLE_NAME;
    }

    /**
     * 获取专辑基本分类名字
     * 
     * @param cateId
     * @return
     */
    public String findByCateId(long cateId) {
	String cateName = "";
	StringBuilder sbSelect = new StringBuilder();
	sbSelect.append(CATE_ID).append("=").append(cateId);
	Cursor cursor = findBySelection(sbSelect.toString(), null, null);
	// Only the first matching row supplies the name. When no row has this cate_id, the method
	// returns an empty string, not null.
	if (cursor.moveToFirst()) {
	    cateName = cursor.getString(cursor.getColumnIndex(CATE_NAME));
	}
	closeDataBase(cursor);
	return cateName;
    }
}
