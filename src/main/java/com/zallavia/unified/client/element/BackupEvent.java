/*
 * BackupServiceImpl serializes this carrier to JSON and POSTs it to the gateway's backup path.
 * Null fields are left out of that JSON. cloudId is primitive, so it is always sent, as 0 when
 * unset.
 */
package com.zallavia.unified.client.element;

/**
 * Request to the gateway to start a backup of a device.
 */
public class BackupEvent {
	private String cloudName;
	private String deviceUUID;
	private String errorCode;
	private int cloudId;
	private String hostName;
	/**
	 * A Boolean rather than boolean, so it can stay null and be omitted from the request, which
	 * differs from sending an explicit false.
	 */
	private Boolean isFullBackup;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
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

	public Boolean getIsFullBackup() {
		return isFullBackup;
	}

	public void setIsFullBackup(Boolean isFullBackup) {
		this.isFullBackup = isFullBackup;
	}
}
