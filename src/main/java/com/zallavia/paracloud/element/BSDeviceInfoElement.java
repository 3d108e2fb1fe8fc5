package com.zallavia.paracloud.element;

public class BSDeviceInfoElement {
	private String createdTimeStamp;
	private String deviceBackedUpFrom;
	private String deviceId;
	private String deviceName;
	private String deviceUUID;
	private String lastSuccessBackup;
	private String nextPolicyRefresh;
	private String nextScheduledBackup;
	private String osType;
	private String osVersion;
	private String productVersion;
	private String storageUsedByDevice;
	private String totalSizeOfDataInCurrentBackupLatestVersion;
	private String totalSizeOfDataInCurrentBackupSet;
	private boolean windowsDevice;

	public void setCreatedTimeStamp(String createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}

	public void setDeviceBackedUpFrom(String deviceBackedUpFrom) {
		this.deviceBackedUpFrom = deviceBackedUpFrom;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setLastSuccessBackup(String lastSuccessBackup) {
		this.lastSuccessBackup = lastSuccessBackup;
	}

	public void setNextPolicyRefresh(String nextPolicyRefresh) {
		this.nextPolicyRefresh = nextPolicyRefresh;
	}

	public void setNextScheduledBackup(String nextScheduledBackup) {
		this.nextScheduledBackup = nextScheduledBackup;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public void setStorageUsedByDevice(String storageUsedByDevice) {
		this.storageUsedByDevice = storageUsedByDevice;
	}

	public void setTotalSizeOfDataInCurrentBackupLatestVersion(String totalSizeOfDataInCurrentBackupLatestVersion) {
		this.totalSizeOfDataInCurrentBackupLatestVersion = totalSizeOfDataInCurrentBackupLatestVersion;
	}

	public void setTotalSizeOfDataInCurrentBackupSet(String totalSizeOfDataInCurrentBackupSet) {
		this.totalSizeOfDataInCurrentBackupSet = totalSizeOfDataInCurrentBackupSet;
	}

	public void setWindowsDevice(boolean windowsDevice) {
		this.windowsDevice = windowsDevice;
	}
}
