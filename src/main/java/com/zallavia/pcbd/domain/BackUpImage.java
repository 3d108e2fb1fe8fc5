/*
 * Read-only view of a stored backup entry: with no setters, Spring Data MongoDB fills the fields
 * directly from the document, and deviceId and miniCloudName have no getters at all.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backed-up file or folder as stored for a device, used to feed the search index.
 */
@Document
public class BackUpImage {
	private String devicePath;
	private String fileName;
	private long lastServerModifiedTime;
	private long size;
	private String userName;
	private String fSPath;
	private boolean folder;
	private ObjectId deviceId;
	private String miniCloudName;

	public String getDevicePath() {
		return devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public long getSize() {
		return size;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * The lowercase f right after get keeps the JavaBeans property name equal to the field name
	 * fSPath.
	 */
	public String getfSPath() {
		return fSPath;
	}

	public boolean isFolder() {
		return folder;
	}
}
