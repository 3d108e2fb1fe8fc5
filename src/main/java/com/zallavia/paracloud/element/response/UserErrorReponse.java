/*
 * Mutable record of one failed user creation, pairing the user name with a numeric code and a
 * message; errorCode starts at 0 and both strings at null.
 */
package com.zallavia.paracloud.element.response;

/**
 * A failure while creating one of several users.
 */
public class UserErrorReponse {

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	private int errorCode;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
