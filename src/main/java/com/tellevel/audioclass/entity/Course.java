package com.tellevel.audioclass.entity;

public class Course {
	public long courseId;
	public String name;
	public String imageUrl;
	public String imagePath;
	public String instruction;
	public String lector;
	public double price;
	public int level;
	public boolean isBuy;
	public boolean isCollect;
	public long courseCategoryId;
	public String courseCategoryName;
	public ImageEntity image;

	@Override
	public String toString() {
		return "Course[" + courseId + "," + name + "," + price + "]";
	}
}
