package com.zallavia.paracloud.element;

public class DeviceRegistrationElement {
	private BluSyncGroupBackupPolicyElement backupPolicyElement;
	private DeviceElement deviceElement;
	private BluSyncGroupSyncPolicyElement syncPolicyElement;
	private UserLicenseElement userLicenseElement;

	public void setBackupPolicyElement(BluSyncGroupBackupPolicyElement backupPolicyElement) {
		this.backupPolicyElement = backupPolicyElement;
	}

	public void setDeviceElement(DeviceElement deviceElement) {
		this.deviceElement = deviceElement;
	}

	public void setSyncPolicyElement(BluSyncGroupSyncPolicyElement syncPolicyElement) {
		this.syncPolicyElement = syncPolicyElement;
	}

	public void setUserLicenseElement(UserLicenseElement userLicenseElement) {
		this.userLicenseElement = userLicenseElement;
	}
}
