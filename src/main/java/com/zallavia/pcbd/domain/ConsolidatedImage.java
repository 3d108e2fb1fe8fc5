/*
 * Holds a stored image record read back from the database. There are no setters, so its fields are
 * filled only by the mapping layer writing them directly when a document is loaded.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Latest version of a synced file or folder, used to feed the search index.
 */
@Document
public class ConsolidatedImage {
	private String devicePath;
	private String fileName;
	@Id
	private ObjectId id;
	private String modifiedTime;
	private boolean folder;
	private boolean miniCloud;
	/**
	 * Has no getter, so the stored user name is loaded but cannot be read through this class.
	 */
	private String userName;

	public String getDevicePath() {
		return devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public ObjectId getId() {
		return id;
	}

	public String getModifiedTime() {
		return modifiedTime;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}
}
