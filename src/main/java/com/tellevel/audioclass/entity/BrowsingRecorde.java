package com.tellevel.audioclass.entity;

public class BrowsingRecorde {
	public long id;
	public long userId;
	public long bookId;
	public long lessonId;
	public long lessonSection;
	public String lessonName;
	public long browsingDate;
	public String browsingBookName;
	public String speakerName;
}
