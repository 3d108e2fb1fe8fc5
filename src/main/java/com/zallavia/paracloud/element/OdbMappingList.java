/*
 * Holds one row mapping a user name to a OneDrive id, together with a status string and an error
 * code for that row.
 */
package com.zallavia.paracloud.element;

/**
 * A OneDrive id mapping row.
 */
public class OdbMappingList {

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	private String odbId;

	public String getOdbId() {
		return odbId;
	}

	public void setOdbId(String odbId) {
		this.odbId = odbId;
	}

	/**
	 * A primitive int, so a row whose error code is never set reads as 0.
	 */
	private int errorCode;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
