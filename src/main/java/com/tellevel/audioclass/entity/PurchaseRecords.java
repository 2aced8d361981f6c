package com.tellevel.audioclass.entity;

public class PurchaseRecords {
	public long id;
	public long userId;
	public long bookId;
	public long lessonId;
	public String lessonName;
	public long purchaseDate;
	public String purchaseBookName;
	public String price;
}
