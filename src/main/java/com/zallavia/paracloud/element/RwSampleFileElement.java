package com.zallavia.paracloud.element;

public class RwSampleFileElement {
	private String fileName;
	private String id;
	private String md5Checksum;
	private String timestamp;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
