/*
 * Generic base for table helpers: subclasses supply the table name, the column list whose first
 * entry is the key for id-based get, update and delete, and the conversions between an object and
 * ContentValues or a cursor row. All subclasses share one static SQLHelper created by the first
 * constructor. Every method except deleteAll and closeDB opens the database while holding the
 * static dBLock. Query methods return open cursors that the caller must close, for example through
 * closeDataBase.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tellevel.audioclass.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBaseUtil<T>{
	private static final String TAG = "DataBaseUtil";

	/**
	 * Shared by every subclass instance; closeDB closes it for all of them.
	 */
	private static SQLHelper dbHelper;

	/**
	 * Label in log lines; it falls back to the subclass's simple name when the constructor
	 * receives null.
	 */
	private String tag;


	public DataBaseUtil() {
		this(null);
	}

	public DataBaseUtil(String tag) {
		// Checked again inside the lock so two constructors racing on the first call create only
		// one helper.
		if(dbHelper == null){
			synchronized (dBLock) {
				if(dbHelper == null){
					dbHelper = new SQLHelper();
				}
			}
		}
		this.tag = (tag == null ? this.getClass().getSimpleName() : tag);
	}

	/**
	 * Static, so it is initialized when the class loads, before any constructor uses it.
	 */
	private static final Object dBLock = new Object();

	public long insert(T value){
		LogUtil.d(TAG, "[insert]<"+tag+">:"+value.toString());
		synchronized (dBLock) {
			SQLiteDatabase db = dbHelper.open();
			// Returns the new row id from SQLiteDatabase.insert, or -1 when the row could not be
			// inserted.
			return db.insert(getTableName(), null, getContentValues(value));
		}
	}

	public boolean insert(List<T> values){
		LogUtil.d(TAG, "[insert]<"+tag+">:"+values.toString());
		synchronized (dBLock) {
			SQLiteDatabase db = dbHelper.open();
			// One transaction for the whole list: it commits only if the loop finishes, while an
			// exception leaves setTransactionSuccessful uncalled, so endTransaction rolls every
			// row back and the method returns false.
			db.beginTransaction();
			try{
				for(T value : values)
					db.insert(getTableName(), null, getContentValues(value));
				db.setTransactionSuccessful();
				return true;
			}catch (Exception e) {
				LogUtil.e(tag, "insert values error!", e);
			}finally{
				db.endTransaction();
			}
			return false;
		}
	}

	public boolean update(T value, long id){
		LogUtil.d(TAG, "[update]<"+tag+">:"+value.toString());
		synchronized (dBLock) {
			SQLiteDatabase db = dbHelper.open();
			// Matches on the first column from getQueryKeyList, such as course_id for courses and
			// _id for images; true when at least one row changed.
			return db.update(getTableName(), getContentValues(value), getQueryKeyList()[0] + "=?",
					new String[]{String.valueOf(id)}) > 0;
		}
	}

	public boolean delete(long id){
		LogUtil.d(TAG, "[delete]<"+tag+">:"+id);
		synchronized (dBLock) {
			SQLiteDatabase db = dbHelper.open();
			return db.delete(getTableName(), getQueryKeyList()[0] + "=?",
					new String[]{String.valueOf(id)}) > 0;
		}
	}

	public boolean delete(long[] ids){
		LogUtil.d(TAG, "[delete]<"+tag+">:"+ids);
		synchronized (dBLock) {
			SQLiteDatabase db = dbHelper.open();
			db.beginTransaction();
			try{
				// All deletions share one transaction; an id with no matching row is not an error.
				for(int i=0; i<ids.length; i++){
					db.delete(getTableName(), getQueryKeyList()[0] + "=?",
							new String[]{String.valueOf(ids[i])});
				}
				db.setTransactionSuccessful();
				return true;
			}catch (Exception e) {
				LogUtil.e(tag, "delete :["+ ids.length +"] error.", e);
			}finally{
				db.endTransaction();
			}
			return false;
		}
	}

	public void deleteAll(){
		LogUtil.d(TAG, "[deleteAll]<"+tag+">");
		SQLiteDatabase db = dbHelper.open();
		db.beginTransaction();
		// A null where clause removes every row of this subclass's table.
		db.delete(getTableName(), null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public T get(long id){
		LogUtil.d(TAG, "[get]<"+tag+">:"+id);
		T value = null;
		// The value stays null when no row has the id.
		Cursor cursor = find(getQueryKeyList(), getQueryKeyList()[0] + "=?",new String[]{String.valueOf(id)}, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			value = create(cursor);
		}
		cursor.close();
		return value;
	}

	public Cursor findAll(String order) {
		LogUtil.d(TAG, "[findAll]<"+tag+"><order:"+order+">");
		return find(getQueryKeyList(), null, null, null, null, order);
	}

	public List<T> findAllList(String order){
		List<T> result = new ArrayList<T>();
		Cursor cursor = findAll(order);
		// A null cursor yields null rather than an empty list, so callers must handle both.
		if(cursor != null){
			while (cursor.moveToNext()) {
				result.add(create(cursor));
			}
			cursor.close();
		}else{
			return null;
		}
		return result;
	}

	public Cursor findBySelection(String selection, String[] selArgs, String order){
		return find(getQueryKeyList(), selection, selArgs, null, null, order);
	}

	public int getCount(){
		Cursor cursor = findAll(null);
		// Counts by querying every row of the table.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	protected Cursor find(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy){
		LogUtil.d(TAG, "[find]<"+tag+">:");
		synchronized (dBLock) {
			SQLiteDatabase db = dbHelper.open();
			// Reads only this subclass's own table; joined reads go through query instead.
			return db.query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy);
		}
	}

	/**
	 * 查询多表
	 */
	protected Cursor query(boolean distinct,
			String table, String[] columns, String selection, String[] selectionArgs, String orderBy){
		LogUtil.d(TAG, "[query]<"+tag+">:");
		synchronized (dBLock) {
			SQLiteDatabase db = dbHelper.open();
			// The table argument may be a join expression; the caller chooses columns, selection
			// and order, and no grouping or limit is applied.
			return db.query(distinct, table, columns, selection, selectionArgs, null, null, orderBy, null);
		}
	}

	protected Cursor query(String sql, String[] selectionArgs){
		synchronized (dBLock) {
			SQLiteDatabase db = dbHelper.open();
			// Raw SQL whose ? placeholders are bound from selectionArgs.
			return db.rawQuery(sql, selectionArgs);
		}
	}

	protected abstract String getTableName();

	protected abstract String[] getQueryKeyList();

	/****** 数据转换 *****/
	public abstract ContentValues getContentValues(T value);

	public abstract T create(Cursor cursor);

	public void closeDataBase(Cursor cursor) {
		// Skips null or already closed cursors, so calling it twice is harmless.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		if (null != dbHelper) {
			dbHelper.close();
		}
	}

	/**
	 * replace values
	 */
	public void replace(List<T> values){
		LogUtil.d(TAG, "[replace list]<"+tag+">");
		synchronized (dBLock) {
			SQLiteDatabase db = dbHelper.open();
			// Each row replaces any existing row that clashes on a unique key; an exception is
			// logged and the batch rolls back without the caller being told.
			db.beginTransaction();
			try{
				for(T value : values){
					db.replace(getTableName(), null, getContentValues(value));
				}
				db.setTransactionSuccessful();
			}catch (Exception e) {
				LogUtil.e(TAG, "",e);
			}finally{
				db.endTransaction();
			}
		}
	}

	public boolean replace(T t){
		LogUtil.d(TAG, "[replace]<"+tag+">");
		synchronized (dBLock) {
			try {
				SQLiteDatabase db = dbHelper.open();
				db.replace(getTableName(), null, getContentValues(t));
				return true;
			} catch (SQLException e) {
				LogUtil.e(TAG, "",e);
			}
			return false;
		}
	}
}
