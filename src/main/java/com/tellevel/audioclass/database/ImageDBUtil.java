/*
 * Stores image url and path pairs in the img table and looks them up by url. CourseDBUtil joins
 * this table on COLUMN_URL and reads COLUMN_PATH, which is why those two names are protected.
 * insertOrUpdate keeps the stored data per url current by querying before it writes.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.entity.ImageEntity;

public class ImageDBUtil extends DataBaseUtil<ImageEntity> {

	private static final String TAG = "ImageDBUtil";
	private static ImageDBUtil db = null;
	private  String TABLE_NAME = "img";
	private  String COLUMN_ID = "_id";
	protected  String COLUMN_URL = "img_url";
	protected  String COLUMN_PATH = "img_path";

	public static ImageDBUtil getDB(){
		if(db == null){
			db = new ImageDBUtil();
		}
		return db;
	}

	private ImageDBUtil() {
		super(TAG);
	}

	@Override
	public ContentValues getContentValues(ImageEntity value) {
		ContentValues values = new ContentValues();
		// _id is left out, so SQLite assigns it on insert and update does not change it.
		values.put(COLUMN_PATH, value.path);
		values.put(COLUMN_URL, value.url);
		return values;
	}

	@Override
	public ImageEntity create(Cursor cursor) {
		ImageEntity img = new ImageEntity();
		img.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
		img.path = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
		img.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
		return img;
	}

	public String findByUrl(String url) {
		// Returned unchanged, as an empty path, when no row has the url.
		String path = "";
		StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder.append(COLUMN_URL).append("=?");
		// String.valueOf turns a null url into the text "null".
		Cursor cursor = findBySelection(selectionBuilder.toString(), new String[]{String.valueOf(url)}, null);
		if(cursor.moveToFirst()){
			ImageEntity img = create(cursor);
			path = img.path;
		}
		closeDataBase(cursor);
		return path;
	}

	@Override
	protected String[] getQueryKeyList() {
		// _id comes first, so inherited update, delete and get key on it.
		String[] columns = {COLUMN_ID, COLUMN_PATH, COLUMN_URL};
		return columns;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	public void insertOrUpdate(ImageEntity img){
		StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder.append(COLUMN_URL).append("=?");
		Cursor cursor = findBySelection(selectionBuilder.toString(), new String[]{String.valueOf(img.url)}, null);
		// No row for the url means a new one is inserted; otherwise only the first match is
		// examined.
		if(!cursor.moveToFirst()){
			insert(img);
		}else{
			ImageEntity localImg = create(cursor);
			// Rewrites the row, found by its _id, only when equals reports a difference from the
			// stored entity.
			if(!localImg.equals(img)){
				update(img, cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
			}
		}
		closeDataBase(cursor);
	}
}
