/*
 * Stores one backup run for a device in MongoDB, keyed by a generated ObjectId. Progress counts
 * are Strings except noOfFiles, which is a long, so arithmetic on the String ones needs parsing
 * first. The nested STATUS enum offers a constant to compare against the String status field.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backup job run for a device: timestamps, status, file and size counts.
 */
@Document
public class BackupBatch {
	/**
	 * With both timestamps in the same unit, end minus start gives the run length, e.g. 5000 -
	 * 2000 = 3000; while the end is still 0, the difference is negative.
	 */
	private long batchEndTimestamp;
	private long batchStartTimestamp;
	private String deviceName;
	private String deviceUUID;
	private String errorCode;
	/**
	 * Null until the first save, when Spring Data assigns a generated ObjectId and sets it here.
	 */
	@Id
	private ObjectId id;
	private long noOfFiles;
	/**
	 * Free text, so checking for completion needs STATUS.COMPLETED.name(), which yields
	 * "COMPLETED"; calling equals with the enum constant itself against this String is always
	 * false.
	 */
	private String status;
	/**
	 * These four counters are Strings: "120" uploaded of "300" total files needs Long.parseLong on
	 * both before a progress ratio of 0.4 can be computed.
	 */
	private String totalNoOfFiles;
	private String totalSizeToUpload;
	private String uploadedFiles;
	private String uploadedSize;
	private String userName;
	private String deviceType;
	/**
	 * Defaults to false, so a batch saved without setFullBackup(true) reads back as not a full
	 * backup.
	 */
	private boolean fullBackup;
	private String jobType;

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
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

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(String totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	/**
	 * Holds a single constant; this class stores status as a String and does not use the enum
	 * itself.
	 */
	public enum STATUS {
		COMPLETED
	}
}
