package com.zallavia.bluvault.sync.element;

public class BluKryptElement {
	private String deviceUUID;
	private String fileName;
	private String filePath;
	private String fileSize;
	private String osType;
	private String userName;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getOsType() {
		return osType;
	}

	public String getUserName() {
		return userName;
	}
}
