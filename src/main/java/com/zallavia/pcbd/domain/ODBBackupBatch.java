/*
 * One batch record with a start time, device UUID, file count, status and user name, all plain
 * accessors without checks; with no @Id field, the stored _id is not held on the object.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Queued OneDrive backup batch.
 */
@Document
public class ODBBackupBatch {
	private long batchStartTimestamp;
	private String deviceUUID;
	private long noOfFiles;
	/**
	 * Free-form string, so any value is accepted and callers compare it by text.
	 */
	private String status;
	private String userName;

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
