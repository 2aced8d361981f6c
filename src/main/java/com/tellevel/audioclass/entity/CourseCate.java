package com.tellevel.audioclass.entity;

public class CourseCate {
	public long courseId;
	public long cateId;
	public String cateName;
}
