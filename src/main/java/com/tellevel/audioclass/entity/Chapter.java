package com.tellevel.audioclass.entity;

public class Chapter {
	public long courseId;
	public long lessonId;
	public String lessonName;
	public double price;
	public String webUrl;
	public String audioUrl;
	public int gradation;
	public int sequence;
	public int level;
	public String timeLength;
	public boolean buy;

	@Override
	public String toString() {
		return "Chapter[" + courseId + "," + lessonId + "," + lessonName + "," + price + "," + buy + "]";
	}
}
