/*
 * Holds one reported file with no logic or validation. Each field is read and written only through
 * its getter and setter, and unset fields stay null. Every value is a String, the size included.
 */
package com.zallavia.bluvault.sync.element;

/**
 * A file reported by a device for the BluKrypt view: device, user, path, name and size.
 */
public class BluKryptElement {
	private String deviceUUID;
	private String fileName;
	private String filePath;
	/**
	 * The size is text in whatever unit and format the setter's caller gave, so any size
	 * arithmetic must parse it first.
	 */
	private String fileSize;
	private String osType;
	private String userName;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
