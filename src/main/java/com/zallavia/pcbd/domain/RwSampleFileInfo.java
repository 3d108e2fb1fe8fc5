/*
 * Read-only record with an ObjectId key, file name, MD5 checksum and a timestamp held as a String;
 * only the MongoDB mapping sets these, since there are no setters.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Sample file kept to detect ransomware, with its checksum.
 */
@Document
public class RwSampleFileInfo {
	private String fileName;
	@Id
	private ObjectId id;
	private String md5Checksum;
	private String timestamp;

	public String getFileName() {
		return fileName;
	}

	public ObjectId getId() {
		return id;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
