/*
 * Records one sample file by id, file name, MD5 checksum and timestamp, each a string stored as
 * given.
 */
package com.zallavia.paracloud.element;

/**
 * A ransomware sample file: name, checksum and time.
 */
public class RwSampleFileElement {
	private String fileName;
	private String id;
	/**
	 * The checksum and the timestamp are plain strings; neither is computed, parsed or checked
	 * here.
	 */
	private String md5Checksum;
	private String timestamp;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
