package com.tellevel.audioclass.entity;

/**
 * A chapter that a user has bought.
 */
public class UserChapterEntity {
	public long id;
	public long userID;
	public long courseID;
	public long lessonID;
}
