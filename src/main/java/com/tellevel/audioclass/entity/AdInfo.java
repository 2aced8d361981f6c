package com.tellevel.audioclass.entity;

public class AdInfo {
	public long id;
	public long bookId;
	public String picUrl;
	public String pbdescribe;
	public ImageEntity image;
}
