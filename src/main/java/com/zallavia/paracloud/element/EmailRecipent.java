/*
 * Pairs one mail address with a user name for a notification; both are Strings and null until set.
 */
package com.zallavia.paracloud.element;

/**
 * A recipient of a notification mail.
 */
public class EmailRecipent {
	private String email;
	private String userName;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
