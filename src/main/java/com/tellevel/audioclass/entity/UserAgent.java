package com.tellevel.audioclass.entity;

/**
 * The signed-in user as the server returns it, with the password typed at login.
 */
public class UserAgent {
	public long userID;
	public String account;
	public String pwd;
	public String phone;
	public String userName;
}
