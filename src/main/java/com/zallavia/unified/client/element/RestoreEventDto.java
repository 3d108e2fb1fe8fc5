/*
 * RestoreServiceImpl.initiateRestore serializes this request and POSTs it. Its mapper writes
 * fields directly and skips nulls, so unset strings, fileElement and restoreType are omitted.
 * Every primitive is always sent with its default value. restoreType picks one of the
 * RetrievalFormat kinds; the other fields say what to restore, where to put it and for whom.
 */
package com.zallavia.unified.client.element;

import com.zallavia.paracloud.element.FileElement;

/**
 * A restore or download request handled through the gateway: source, destination, file and options.
 */
public class RestoreEventDto {
	/**
	 * destination, destinationId and destinationPath are three independent strings; nothing in
	 * this class ties them together or checks that they agree.
	 */
	private String destination;
	private String destinationId;
	private String destinationPath;
	private String deviceID;
	private FileElement fileElement;
	private String folderPath;
	/**
	 * A long cutoff sent as 0 when unset; this class gives 0 no special meaning.
	 */
	private long restoreDataBefore;
	/**
	 * Jackson writes the enum as its constant name, for example RESTORE or EML_PST.
	 */
	private RetrievalFormat restoreType;
	private String userName;
	/**
	 * The three flags are primitive booleans, so each is always sent, as false unless set.
	 */
	private boolean inPlaceRestore;
	private boolean includeDeletedFiles;
	private boolean restoreAllVersions;
	/**
	 * cloudId and hostName travel in the body; the URL that is called comes from the baseUrl
	 * argument, not from these fields.
	 */
	private int cloudId;
	private String hostName;

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public FileElement getFileElement() {
		return fileElement;
	}

	public void setFileElement(FileElement fileElement) {
		this.fileElement = fileElement;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public long getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}

	public RetrievalFormat getRestoreType() {
		return restoreType;
	}

	public void setRestoreType(RetrievalFormat restoreType) {
		this.restoreType = restoreType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public boolean isIncludeDeletedFiles() {
		return includeDeletedFiles;
	}

	public void setIncludeDeletedFiles(boolean includeDeletedFiles) {
		this.includeDeletedFiles = includeDeletedFiles;
	}

	public boolean isRestoreAllVersions() {
		return restoreAllVersions;
	}

	public void setRestoreAllVersions(boolean restoreAllVersions) {
		this.restoreAllVersions = restoreAllVersions;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
