/*
 * Holds three strings that are set and read through plain accessors with no checks, and each field
 * is null until set. Under the JavaBeans naming rule the properties keep their underscores, as
 * user_principal, access_token and refresh_token.
 */
package com.zallavia.paracloud.element;

/**
 * Azure AD authorization tokens posted by the portal for a cloud.
 */
public class AADAuthorizationTokenElement {
	private String user_principal;
	private String access_token;
	private String refresh_token;

	public String getUser_principal() {
		return user_principal;
	}

	public void setUser_principal(String user_principal) {
		this.user_principal = user_principal;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}
}
