package com.zallavia.unified.client.element;

public class RestoreEventDto {
	private String destination;
	private String destinationId;
	private String destinationPath;
	private String deviceID;
	private String fileElement;
	private String folderPath;
	private String restoreDataBefore;
	private RetrievalFormat restoreType;
	private String userName;
	private boolean inPlaceRestore;
	private boolean includeDeletedFiles;
	private boolean restoreAllVersions;
	private int cloudId;
	private String hostName;

	public String getDestination() {
		return destination;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public String getFileElement() {
		return fileElement;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public RetrievalFormat getRestoreType() {
		return restoreType;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public boolean isIncludeDeletedFiles() {
		return includeDeletedFiles;
	}

	public boolean isRestoreAllVersions() {
		return restoreAllVersions;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
