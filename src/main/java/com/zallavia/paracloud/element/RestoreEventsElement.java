/*
 * Carries one restore request: who asked, the device acted on and the device that receives the
 * data, the destination path and the file, a thread count, a cutoff value and six option flags,
 * plus a device id, type and status. Each boolean defaults to false and the cutoff to 0, so an
 * option that is never set reads as off.
 */
package com.zallavia.paracloud.element;

/**
 * A restore request for a device: source, destination, file and options.
 */
public class RestoreEventsElement {
	private String actionBy;
	/**
	 * Two UUID strings, one for the device acted on and one for the destination device; nothing
	 * here requires them to differ or checks their form.
	 */
	private String actionOnDeviceUUID;
	private String destinationDeviceUUID;
	private String destinationPath;
	/**
	 * Keeps the FileElement reference as given, with no copy, so later changes to that object show
	 * here.
	 */
	private FileElement fileElement;
	/**
	 * The thread count is a string; it is neither parsed nor range checked here.
	 */
	private String noOfThreads;
	/**
	 * A long that reads as 0 when never set; this class gives it no unit.
	 */
	private long restoreDataBefore;
	/**
	 * Six primitive flags, each false by default and set on its own; this class enforces no rule
	 * between them.
	 */
	private boolean suspendBackup;
	private boolean inPlaceRestore;
	private boolean overwriteNewerFiles;
	private boolean restoreAllVersions;
	private boolean restoreDeletedFiles;
	private boolean scanRestoreFiles;
	private String actionOnDeviceType;
	/**
	 * Device id and status are separate from the two UUIDs above, and nothing here links them.
	 */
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

	public void setActionOnDeviceUUID(String actionOnDeviceUUID) {
		this.actionOnDeviceUUID = actionOnDeviceUUID;
	}

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public void setDestinationDeviceUUID(String destinationDeviceUUID) {
		this.destinationDeviceUUID = destinationDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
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

	public void setNoOfThreads(String noOfThreads) {
		this.noOfThreads = noOfThreads;
	}

	public long getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}

	/**
	 * Uses get rather than is, yet bean tools such as Jackson still see the property as
	 * suspendBackup.
	 */
	public boolean getSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public boolean isOverwriteNewerFiles() {
		return overwriteNewerFiles;
	}

	public void setOverwriteNewerFiles(boolean overwriteNewerFiles) {
		this.overwriteNewerFiles = overwriteNewerFiles;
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

	public String getActionOnDeviceType() {
		return actionOnDeviceType;
	}

	public void setActionOnDeviceType(String actionOnDeviceType) {
		this.actionOnDeviceType = actionOnDeviceType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
