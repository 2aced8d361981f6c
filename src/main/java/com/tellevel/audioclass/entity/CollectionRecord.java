package com.tellevel.audioclass.entity;

/**
 * A favourite: id is the local row, bookId the server's favourite id, courseId its course.
 */
public class CollectionRecord {
	public long id;
	public long userId;
	public long bookId;
	public long courseId;
	public String bookName;
	public String bookIntroduction;
	public String speakerName;
	public String bookCoverUrl;
	public String bookCoverLocalPath;
	public ImageEntity image;
}
