package com.zallavia.paracloud.element;

import java.util.List;

public class DeviceElement {
	private String clientVersion;
	private String devPolicyName;
	private String deviceCreatedDate;
	private String deviceName;
	private String deviceType;
	private String deviceUUID;
	private String lastSuccessfullBackup;
	private String osType;
	private String osVersion;
	private String status;
	private String userName;
	private boolean blocked;
	private boolean canAdminRestore;
	private boolean decoupled;
	private boolean deleted;
	private String cpActualFileSize;
	private String cpCompressedStorage;
	private boolean deviceAssigned;
	private String deviceCreatedMillis;
	private String deviceId;
	private List<String> ownerList;
	private String policyName;
	private String quarantineDevice;
	private boolean serverUserSuspend;
	private boolean showAssignDevices;
	private String storageUsedByDevice;
	private long storageValue;
	private boolean unusualActivity;
	private String userId;

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getDevPolicyName() {
		return devPolicyName;
	}

	public void setDevPolicyName(String devPolicyName) {
		this.devPolicyName = devPolicyName;
	}

	public String getDeviceCreatedDate() {
		return deviceCreatedDate;
	}

	public void setDeviceCreatedDate(String deviceCreatedDate) {
		this.deviceCreatedDate = deviceCreatedDate;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getLastSuccessfullBackup() {
		return lastSuccessfullBackup;
	}

	public void setLastSuccessfullBackup(String lastSuccessfullBackup) {
		this.lastSuccessfullBackup = lastSuccessfullBackup;
	}

	public String getOsType() {
		return osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isCanAdminRestore() {
		return canAdminRestore;
	}

	public void setCanAdminRestore(boolean canAdminRestore) {
		this.canAdminRestore = canAdminRestore;
	}

	public boolean isDecoupled() {
		return decoupled;
	}

	public void setDecoupled(boolean decoupled) {
		this.decoupled = decoupled;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setCpActualFileSize(String cpActualFileSize) {
		this.cpActualFileSize = cpActualFileSize;
	}

	public void setCpCompressedStorage(String cpCompressedStorage) {
		this.cpCompressedStorage = cpCompressedStorage;
	}

	public void setDeviceAssigned(boolean deviceAssigned) {
		this.deviceAssigned = deviceAssigned;
	}

	public void setDeviceCreatedMillis(String deviceCreatedMillis) {
		this.deviceCreatedMillis = deviceCreatedMillis;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setOwnerList(List<String> ownerList) {
		this.ownerList = ownerList;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setQuarantineDevice(String quarantineDevice) {
		this.quarantineDevice = quarantineDevice;
	}

	public void setServerUserSuspend(boolean serverUserSuspend) {
		this.serverUserSuspend = serverUserSuspend;
	}

	public void setShowAssignDevices(boolean showAssignDevices) {
		this.showAssignDevices = showAssignDevices;
	}

	public void setStorageUsedByDevice(String storageUsedByDevice) {
		this.storageUsedByDevice = storageUsedByDevice;
	}

	public void setStorageValue(long storageValue) {
		this.storageValue = storageValue;
	}

	public void setUnusualActivity(boolean unusualActivity) {
		this.unusualActivity = unusualActivity;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
