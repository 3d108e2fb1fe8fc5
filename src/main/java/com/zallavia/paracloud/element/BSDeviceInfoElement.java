/*
 * Carries the reported details of one backed-up device as a plain bean with fifteen fields, each
 * set and returned unchanged. Every value except the Windows flag is a String, so times, sizes and
 * versions keep whatever format the caller gives, and nothing here converts or compares them.
 */
package com.zallavia.paracloud.element;

/**
 * Backup details of one device: identity, OS, versions, sizes and backup schedule.
 */
public class BSDeviceInfoElement {
	private String createdTimeStamp;
	private String deviceBackedUpFrom;
	/**
	 * The device id and the device UUID are separate fields, and nothing here ties one to the
	 * other or checks either for null.
	 */
	private String deviceId;
	private String deviceName;
	private String deviceUUID;
	/**
	 * These time strings hold the last successful backup, the next policy refresh and the next
	 * scheduled backup. An unset one stays null, so a caller that formats them must allow for
	 * that.
	 */
	private String lastSuccessBackup;
	private String nextPolicyRefresh;
	private String nextScheduledBackup;
	private String osType;
	private String osVersion;
	private String productVersion;
	/**
	 * No unit is fixed here for the size strings, so a caller that sums or compares them must
	 * parse them first.
	 */
	private String storageUsedByDevice;
	/**
	 * The latest-version total and the whole-set total are kept apart, and nothing here checks
	 * that the first is at most the second.
	 */
	private String totalSizeOfDataInCurrentBackupLatestVersion;
	private String totalSizeOfDataInCurrentBackupSet;
	/**
	 * This is a primitive flag, so it reads false until set, and it is not derived from osType.
	 */
	private boolean windowsDevice;

	public String getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public void setCreatedTimeStamp(String createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}

	public String getDeviceBackedUpFrom() {
		return deviceBackedUpFrom;
	}

	public void setDeviceBackedUpFrom(String deviceBackedUpFrom) {
		this.deviceBackedUpFrom = deviceBackedUpFrom;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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

	public String getLastSuccessBackup() {
		return lastSuccessBackup;
	}

	public void setLastSuccessBackup(String lastSuccessBackup) {
		this.lastSuccessBackup = lastSuccessBackup;
	}

	public String getNextPolicyRefresh() {
		return nextPolicyRefresh;
	}

	public void setNextPolicyRefresh(String nextPolicyRefresh) {
		this.nextPolicyRefresh = nextPolicyRefresh;
	}

	public String getNextScheduledBackup() {
		return nextScheduledBackup;
	}

	public void setNextScheduledBackup(String nextScheduledBackup) {
		this.nextScheduledBackup = nextScheduledBackup;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getStorageUsedByDevice() {
		return storageUsedByDevice;
	}

	public void setStorageUsedByDevice(String storageUsedByDevice) {
		this.storageUsedByDevice = storageUsedByDevice;
	}

	public String getTotalSizeOfDataInCurrentBackupLatestVersion() {
		return totalSizeOfDataInCurrentBackupLatestVersion;
	}

	public void setTotalSizeOfDataInCurrentBackupLatestVersion(String totalSizeOfDataInCurrentBackupLatestVersion) {
		this.totalSizeOfDataInCurrentBackupLatestVersion = totalSizeOfDataInCurrentBackupLatestVersion;
	}

	public String getTotalSizeOfDataInCurrentBackupSet() {
		return totalSizeOfDataInCurrentBackupSet;
	}

	public void setTotalSizeOfDataInCurrentBackupSet(String totalSizeOfDataInCurrentBackupSet) {
		this.totalSizeOfDataInCurrentBackupSet = totalSizeOfDataInCurrentBackupSet;
	}

	/**
	 * The bean getter uses the is prefix, so the property is named windowsDevice.
	 */
	public boolean isWindowsDevice() {
		return windowsDevice;
	}

	public void setWindowsDevice(boolean windowsDevice) {
		this.windowsDevice = windowsDevice;
	}
}
