/*
 * Plain holder whose getters return what the setters last stored; each of the four fields starts
 * null and stays null until set, so a reply can carry only some of its parts.
 */
package com.zallavia.paracloud.element;

/**
 * Reply to a device registration: the device, its backup and sync policies and the user's licence.
 */
public class DeviceRegistrationElement {
	private BluSyncGroupBackupPolicyElement backupPolicyElement;
	private DeviceElement deviceElement;
	private BluSyncGroupSyncPolicyElement syncPolicyElement;
	private UserLicenseElement userLicenseElement;

	public BluSyncGroupBackupPolicyElement getBackupPolicyElement() {
		return backupPolicyElement;
	}

	/**
	 * Keeps the given object itself rather than a copy, so later changes made to that policy
	 * object show in this reply.
	 */
	public void setBackupPolicyElement(BluSyncGroupBackupPolicyElement backupPolicyElement) {
		this.backupPolicyElement = backupPolicyElement;
	}

	public DeviceElement getDeviceElement() {
		return deviceElement;
	}

	public void setDeviceElement(DeviceElement deviceElement) {
		this.deviceElement = deviceElement;
	}

	public BluSyncGroupSyncPolicyElement getSyncPolicyElement() {
		return syncPolicyElement;
	}

	public void setSyncPolicyElement(BluSyncGroupSyncPolicyElement syncPolicyElement) {
		this.syncPolicyElement = syncPolicyElement;
	}

	public UserLicenseElement getUserLicenseElement() {
		return userLicenseElement;
	}

	public void setUserLicenseElement(UserLicenseElement userLicenseElement) {
		this.userLicenseElement = userLicenseElement;
	}
}
