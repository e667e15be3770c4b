/*
 * Mutable holder for one account's four text fields. Nothing is checked on set, so any field may
 * be null or empty, and isDataAvaliable is the only completeness test the class offers.
 */
package com.torbedor.componments.account;

import android.text.TextUtils;

/**
 * 通登账号数据：用户名、密码、用户类型(rgt)、用户ID(p1)
 */
public class TorbeDorAccount {
	private String userName;
	private String password;
	private String userType;
	private String userId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 账号是否可用：用户名与用户ID都不为空。
	 * 
	 * <p>
	 * 密码不在其中：服务端下发(parseAndSave)与网页改写(AlterAccount)的账号都不带密码。
	 */
	public boolean isDataAvaliable() {
		// A name made only of blanks counts as present, because TextUtils.isEmpty is true only for
		// null or length zero.
		return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId);
	}
}
