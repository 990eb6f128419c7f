/*
 * An immutable user record holding the user name, nick name and phone given to the constructor,
 * each with a getter.
 */
package com.selrilin.sdk.entity;

/**
 * 联系人: a user as the server holds it.
 */
public class CMContact {

	private String userName;

	private String nickName;

	private String phone;

	public CMContact(String userName, String nickName, String phone) {
		this.userName = userName;
		this.nickName = nickName;
		this.phone = phone;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPhone() {
		return phone;
	}
}
