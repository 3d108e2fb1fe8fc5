/*
 * Built by calling code through setters only and then saved, so nothing here reads values back. A
 * reference field left unset stays null, while cloudId and deviceDelete default to 0 and false.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Request to remove a deleted device's files from the search index.
 */
@Document
public class DeletedSearchIndex {
	private int cloudId;
	private String cloudName;
	private boolean deviceDelete;
	private ObjectId deviceId;
	private String deviceUUID;
	/**
	 * setId lets a caller fix the key before saving; if it is left null, an ObjectId is generated
	 * on insert.
	 */
	@Id
	private ObjectId id;
	private String userName;

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setDeviceDelete(boolean deviceDelete) {
		this.deviceDelete = deviceDelete;
	}

	public void setDeviceId(ObjectId deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
