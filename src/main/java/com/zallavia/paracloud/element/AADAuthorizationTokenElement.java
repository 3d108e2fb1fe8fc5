package com.zallavia.paracloud.element;

public class AADAuthorizationTokenElement {
	private String user_principal;

	public String getUser_principal() {
		return user_principal;
	}

	public void setUser_principal(String user_principal) {
		this.user_principal = user_principal;
	}
}
