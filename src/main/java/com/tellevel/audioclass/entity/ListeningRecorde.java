package com.tellevel.audioclass.entity;

/**
 * Where a user stopped in a chapter; positions are in milliseconds.
 */
public class ListeningRecorde {
	public long id;
	public long userId;
	public long bookId;
	public long lessonId;
	public String lessonName;
	public long listeningDate;
	public String listeningBookName;
	public long listeningBookSection;
	public String speakerName;
	public int durationPosition;
	public int currentPosition;
}
