/*
 * One restore request stored in MongoDB: source file info, destination device and path, flags for
 * what to restore and how, the user and device that asked, and a status string. Every setter
 * stores its argument unchecked, so combinations such as an in-place restore with a destination
 * path are not rejected here. RestoreHistory and RestoreProgressEvents each hold an ObjectId
 * restoreEventId, the type of this class's id.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Restore requested for a device: what to restore, where, and how.
 */
@Document
public class RestoreEvents {
	private String destinationDeviceUUID;
	private FileInfo fileInfo;
	/**
	 * Has a getter but no setter; Spring Data MongoDB assigns it on first save and fills it on
	 * load.
	 */
	@Id
	private ObjectId id;
	private String status;
	/**
	 * This and the other boolean flags default to false until set or loaded.
	 */
	private boolean restoreAllVersions;
	private boolean restoreDeletedFiles;
	private boolean scanRestoreFiles;
	private boolean suspendBackup;
	private String actionBy;
	private String actionOnDeviceUUID;
	private String destinationPath;
	private boolean inPlaceRestore;
	/**
	 * Thread count held as a String, so callers parse it and must handle a missing or non-numeric
	 * value.
	 */
	private String noOfThreads;
	private boolean overwriteNewerFiles;
	/**
	 * A long limit, 0 when never set; its unit is not fixed by this class.
	 */
	private long restoreDataBefore;
	/**
	 * No accessor, so only the MongoDB mapping stores and loads it; RestoreProgressEvents has a
	 * batchId field of the same type.
	 */
	private String batchId;

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public void setDestinationDeviceUUID(String destinationDeviceUUID) {
		this.destinationDeviceUUID = destinationDeviceUUID;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public ObjectId getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isRestoreAllVersions() {
		return restoreAllVersions;
	}

	public void setRestoreAllVersions(boolean restoreAllVersions) {
		this.restoreAllVersions = restoreAllVersions;
	}

	public boolean isRestoreDeletedFiles() {
		return restoreDeletedFiles;
	}

	public void setRestoreDeletedFiles(boolean restoreDeletedFiles) {
		this.restoreDeletedFiles = restoreDeletedFiles;
	}

	public boolean isScanRestoreFiles() {
		return scanRestoreFiles;
	}

	public void setScanRestoreFiles(boolean scanRestoreFiles) {
		this.scanRestoreFiles = scanRestoreFiles;
	}

	public boolean isSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOnDeviceUUID() {
		return actionOnDeviceUUID;
	}

	public void setActionOnDeviceUUID(String actionOnDeviceUUID) {
		this.actionOnDeviceUUID = actionOnDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public String getNoOfThreads() {
		return noOfThreads;
	}

	public void setNoOfThreads(String noOfThreads) {
		this.noOfThreads = noOfThreads;
	}

	public boolean isOverwriteNewerFiles() {
		return overwriteNewerFiles;
	}

	public void setOverwriteNewerFiles(boolean overwriteNewerFiles) {
		this.overwriteNewerFiles = overwriteNewerFiles;
	}

	public long getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}
}
