package com.zallavia.paracloud.element;

public class EmailRecipent {
	private String email;
	private String userName;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
