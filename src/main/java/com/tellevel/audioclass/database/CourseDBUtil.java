/*
 * Reads courses from the course table joined with their image and category rows, and maps Course
 * objects to and from rows. findAllList and findByChargeAndCate both run query() over the join
 * text from getTable, the aliased column list from getColumns and the default order from
 * getOrderBy. Each hands the cursor to createFullCourse, which adds the image path and category
 * name that create alone does not read. getSelection turns a charge filter and a category into the
 * WHERE text. Writes inherited from DataBaseUtil go to the course table only, keyed by course_id
 * because it is first in getQueryKeyList.
 */
package com.tellevel.audioclass.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellevel.audioclass.common.ChargeCate;
import com.tellevel.audioclass.entity.BaseCate;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.ImageEntity;
import com.tellevel.audioclass.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CourseDBUtil extends DataBaseUtil<Course> {

	private static final String TAG = "CourseDBUtil";
	/**
	 * Single shared instance handed out by getDB and built on its first call.
	 */
	private static CourseDBUtil db = null;
	/**
	 * Public so joined queries can name it; it is first in getQueryKeyList, so inherited update,
	 * delete and get match rows on this column.
	 */
	public final String COURSE_ID = "course_id";
	private final String COURSE_NAME = "course_name";
	private final String COURSE_LECTOR = "course_lector"; 
	private final String COURSE_IMAGE = "pic_url";
	private final String COURSE_INSTRU = "course_instruction";
	private final String COURSE_PRICE = "course_price";
	private final String COURSE_LEVEL = "course_level";

	public static CourseDBUtil getDB(){
		if(db == null){
			db = new CourseDBUtil();
		}
		return db;
	}


	private CourseDBUtil() {
		super(TAG);
	}

	@Override
	public List<Course> findAllList(String order){
		List<Course> result = new ArrayList<Course>();;
		// When Utils.isNull(order) holds, rows sort by level descending, then by name. Distinct is
		// set, yet a course linked to two categories still comes back as two rows, since cate_name
		// differs.
		Cursor mCursor = query(true, getTable(), getColumns(), null, null, Utils.isNull(order) ? getOrderBy() : order);

		result = createFullCourse(mCursor);
		// The list is fully built before the cursor is closed, so the returned courses do not
		// depend on it.
		closeDataBase(mCursor);
		return result;
	}

	
	@Override
	public ContentValues getContentValues(Course value) {
		// Keys match getQueryKeyList, so the columns written here are the ones create reads back;
		// the joined image path and category name are not stored in this table.
		ContentValues values = new ContentValues();
		values.put(COURSE_ID, value.courseId);
		values.put(COURSE_IMAGE, value.imageUrl);
		values.put(COURSE_INSTRU, value.instruction);
		values.put(COURSE_LECTOR, value.lector);
		values.put(COURSE_NAME, value.name);
		values.put(COURSE_PRICE, value.price);
		values.put(COURSE_LEVEL, value.level);
		return values;
	}

	@Override
	public Course create(Cursor cursor) {
		Course course = new Course();
		// Only course_id uses getColumnIndexOrThrow, so a cursor lacking it fails here, while the
		// other lookups use getColumnIndex.
		course.courseId = cursor.getLong(cursor.getColumnIndexOrThrow(COURSE_ID));
		course.imageUrl = cursor.getString(cursor.getColumnIndex(COURSE_IMAGE));
		course.instruction = cursor.getString(cursor.getColumnIndex(COURSE_INSTRU));
		course.lector = cursor.getString(cursor.getColumnIndex(COURSE_LECTOR));
		course.name = cursor.getString(cursor.getColumnIndex(COURSE_NAME));
		course.price = cursor.getDouble(cursor.getColumnIndex(COURSE_PRICE));
		course.level = cursor.getInt(cursor.getColumnIndex(COURSE_LEVEL));
		return course;
	}

	@Override
	protected String[] getQueryKeyList() {
		String[] columns = {COURSE_ID, COURSE_IMAGE, COURSE_INSTRU, COURSE_LECTOR, COURSE_NAME, COURSE_PRICE, COURSE_LEVEL};
		return columns;
	}

	@Override
	protected String getTableName() {
		return "course";
	}


	/**
	 * 搜索指定id的课程
	 * @param courseID  课程id
	 * @return 		Course对象
	 */
	public Course findCourseByCourseId(long courseID){
		Course course = null;
		StringBuilder selectionBuilder= new StringBuilder();
		// For courseID 42 this builds "course.course_id=42"; the table prefix is needed because
		// the course-category table in the join also has a course_id column.
		selectionBuilder.append(getTableName())
		.append(".")
		.append(COURSE_ID)
		.append("=")
		.append(courseID);
		
		Cursor cursor  = query(true, getTable(), getColumns(), selectionBuilder.toString(), null, null);
		// Returns null when no row matches; if the course has several category rows, only the
		// first is read.
		if(cursor.moveToFirst()){
			course = create(cursor);
			course.imagePath = cursor.getString(cursor.getColumnIndex(ImageDBUtil.getDB().COLUMN_PATH));
			course.courseCategoryName = cursor.getString(cursor.getColumnIndex("cate_name"));
			// Unlike createFullCourse, this also fills an ImageEntity from the url and the joined
			// path, whose path is null when the LEFT JOIN finds no image row.
			course.image = new ImageEntity();
			course.image.url = course.imageUrl;
			course.image.path = course.imagePath;
		}
		closeDataBase(cursor);
		return course;
	}


	/**
	 * 搜索指定收费方式(收费/免费/全部) 以及指定类别(类别&/全部) 的课程
	 * @param charge  收费方式(收费/免费/全部)
	 * @param cate    子类别
	 * @return        课程列表
	 */
	public List<Course> findByChargeAndCate(ChargeCate charge, BaseCate cate) {
		List<Course> result = new ArrayList<Course>();
		Cursor mCursor = query(true, getTable(), getColumns(), getSelection(charge, cate), null, getOrderBy());
		result = createFullCourse(mCursor);
		closeDataBase(mCursor);
		return result;
	}

	private List<Course> createFullCourse(Cursor cursor){
		List<Course> result = new ArrayList<Course>();
		// Starts from the cursor's initial position, so it expects a freshly returned cursor; an
		// empty cursor gives an empty list.
		while (cursor.moveToNext()) {
			Course course = create(cursor);
			course.imagePath = cursor.getString(cursor.getColumnIndex(ImageDBUtil.getDB().COLUMN_PATH));
			course.courseCategoryName = cursor.getString(cursor.getColumnIndex("cate_name"));
			result.add(course);
		}
		return result;
	}

	private String getTable() {
		ImageDBUtil image = ImageDBUtil.getDB();
		CourseCateDBUtil cCate = CourseCateDBUtil.getDB();
		BaseCateDBUtil bCate = BaseCateDBUtil.getDB();
		StringBuffer table = new StringBuffer();

		//课程 和 课程图片
		table.append(getTableName());  								// Course 表
		// LEFT JOINs keep courses that have no image or category, and for those img_path and
		// cate_name read back as null. The image join matches the course's pic_url to img_url.
		table.append(" LEFT JOIN "+image.getTableName()+" ON "+COURSE_IMAGE+"="+image.COLUMN_URL);

		//课程 和 课程与类别对应表
		table.append(" LEFT JOIN "+cCate.getTableName()+
				" ON "+getTableName()+"."+COURSE_ID+"="+cCate.getTableName()+".course_id");

		//课程类别 和 类别表
		table.append(" LEFT JOIN "+bCate.getTableName()+" ON "+bCate.getTableName()+".cate_id"+
				"="+cCate.getTableName()+".cate_id");

		return table.toString();
	}

	private String getSelection(ChargeCate charge, BaseCate cate) {
		BaseCateDBUtil bCate = BaseCateDBUtil.getDB();
		String selection = "";
		// isAll is true when cate.id is nonzero, which is when a category filter is added; an id
		// of 0 leaves categories unfiltered.
		boolean isAll = cate.id != 0;
		boolean isChargeAll = charge == ChargeCate.ALL ? true : false;

		if(!isChargeAll){
			if(charge == ChargeCate.FREE){
				// A price of zero or below counts as free, anything above zero as paid.
				selection = getTableName()+"."+COURSE_PRICE+"<=0";
			}else{
				selection = getTableName()+"."+COURSE_PRICE+">0";
			}
		}
		if(isAll){
			// Example: charge FREE and cate.id 5 give "<cate table>.cate_id=5 AND
			// course.course_price<=0"; with charge ALL only the cate_id test remains.
			selection = bCate.getTableName()+".cate_id="+cate.id+(isChargeAll ? "" : " AND "+selection);
		}else if(isChargeAll){
			// Charge ALL with cate.id 0 applies no filter; any other charge with id 0 keeps the
			// price test alone.
			selection = "";
		}
		return selection;
	}

	private String[] getColumns() {
		String[] cols = getQueryKeyList();
		// Two extra slots hold the image path and category name, giving nine columns for the seven
		// course keys.
		String[] columns = new String[cols.length + 2];
		System.arraycopy(cols, 0, columns, 0, cols.length);
		for(int i=0; i<cols.length ;i++){
			// Each key becomes, for example, "course.course_id AS course_id": the prefix settles
			// clashes with the joined tables and the alias lets create find columns by their plain
			// names.
			columns[i] = getTableName()+"."+columns[i]+" AS "+columns[i];
		}
		ImageDBUtil img = ImageDBUtil.getDB();
		columns[columns.length-2] = img.getTableName()+"."+img.COLUMN_PATH+" AS "+img.COLUMN_PATH;
		BaseCateDBUtil base = BaseCateDBUtil.getDB();
		columns[columns.length-1] = base.getTableName()+".cate_name AS cate_name";
		return columns;
	}

	private String getOrderBy() {
		StringBuffer orderby = new StringBuffer();
		orderby.append(getTableName()+"."+COURSE_LEVEL+" DESC, ");
		orderby.append(getTableName()+"."+COURSE_NAME);
		return orderby.toString();
	}



}
