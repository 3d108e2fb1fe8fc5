/*
 * Write-only record filled through setters before saving. There is no @Id field, so the
 * database-assigned _id is not mapped back into it.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Record of a deleted user and the devices that belonged to them.
 */
@Document
public class DeletedUser {
	private List<String> deviceUUIDs;
	/**
	 * Held as a String, unlike the long lastModifiedTimestamp on Device.
	 */
	private String lastModifiedTimestamp;
	private ObjectId userId;
	private String userName;

	public void setDeviceUUIDs(List<String> deviceUUIDs) {
		this.deviceUUIDs = deviceUUIDs;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
