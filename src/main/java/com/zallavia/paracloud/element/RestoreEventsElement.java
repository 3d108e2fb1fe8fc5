package com.zallavia.paracloud.element;

public class RestoreEventsElement {
	private String actionBy;
	private String actionOnDeviceUUID;
	private String destinationDeviceUUID;
	private String destinationPath;
	private FileElement fileElement;
	private String noOfThreads;
	private String restoreDataBefore;
	private String suspendBackup;
	private boolean inPlaceRestore;
	private boolean overwriteNewerFiles;
	private boolean restoreAllVersions;
	private boolean restoreDeletedFiles;
	private boolean scanRestoreFiles;
	private String actionOnDeviceType;
	private String deviceId;
	private String status;

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOnDeviceUUID() {
		return actionOnDeviceUUID;
	}

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public FileElement getFileElement() {
		return fileElement;
	}

	public void setFileElement(FileElement fileElement) {
		this.fileElement = fileElement;
	}

	public String getNoOfThreads() {
		return noOfThreads;
	}

	public String getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public String getSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(String suspendBackup) {
		this.suspendBackup = suspendBackup;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public boolean isOverwriteNewerFiles() {
		return overwriteNewerFiles;
	}

	public boolean isRestoreAllVersions() {
		return restoreAllVersions;
	}

	public boolean isRestoreDeletedFiles() {
		return restoreDeletedFiles;
	}

	public boolean isScanRestoreFiles() {
		return scanRestoreFiles;
	}

	public void setScanRestoreFiles(boolean scanRestoreFiles) {
		this.scanRestoreFiles = scanRestoreFiles;
	}

	public void setActionOnDeviceType(String actionOnDeviceType) {
		this.actionOnDeviceType = actionOnDeviceType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
