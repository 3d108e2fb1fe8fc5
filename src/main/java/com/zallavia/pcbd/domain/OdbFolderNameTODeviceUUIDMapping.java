/*
 * Links a device UUID, a folder name and a user name in one document; the three setters are
 * independent, so nothing here keeps one folder name per device or checks for duplicates.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Folder name used for a OneDrive device.
 */
@Document
public class OdbFolderNameTODeviceUUIDMapping {
	private String deviceUUID;
	private String odbFolderName;
	private String userName;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getOdbFolderName() {
		return odbFolderName;
	}

	public void setOdbFolderName(String odbFolderName) {
		this.odbFolderName = odbFolderName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
