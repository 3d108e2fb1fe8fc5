package com.zallavia.paracloud.element;

public class LicenseElement {
	private String enableMedia;
	private String noOfUsersAllowedWithBackup;
	private String noOfUsersAllowedWithSync;

	public String getEnableMedia() {
		return enableMedia;
	}

	public String getNoOfUsersAllowedWithBackup() {
		return noOfUsersAllowedWithBackup;
	}

	public String getNoOfUsersAllowedWithSync() {
		return noOfUsersAllowedWithSync;
	}
}
