/*
 * Gathers what is shown about one device (name, type, OS, owner, status, policies, storage figures
 * and a set of state flags) into one mutable bean with no logic. Values pass in through setters
 * and back out through getters unchanged; nothing here computes one field from another or checks
 * them against each other. Booleans default to false, longs to 0 and references to null, so an
 * unset flag reads the same as a flag set to false.
 */
package com.zallavia.paracloud.element;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * A device as shown to the portal and the agents: identity, OS, owner, status and storage.
 */
public class DeviceElement {
	private String clientVersion;
	/**
	 * A separate field from policyName further down; the class neither copies nor compares them.
	 */
	private String devPolicyName;
	/**
	 * Creation time is kept twice, as text here and as a long in deviceCreatedMillis; nothing in
	 * the class keeps the two in step, so a writer that updates one must update the other.
	 */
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
	/**
	 * Kept as text alongside storageUsedByDevice and the numeric storageValue; none of the three
	 * is derived from another here, so each must be set on its own.
	 */
	private String cpActualFileSize;
	private String cpCompressedStorage;
	private boolean deviceAssigned;
	private long deviceCreatedMillis;
	/**
	 * A second device identifier next to deviceUUID; the class ties neither to the other.
	 */
	private String deviceId;
	/**
	 * The setter stores the caller's list itself, not a copy, so changes made to it afterwards are
	 * visible through getOwnerList; null until set.
	 */
	private List<String> ownerList;
	private String policyName;
	private boolean quarantineDevice;
	private boolean serverUserSuspend;
	private boolean showAssignDevices;
	private String storageUsedByDevice;
	/**
	 * The only storage figure held as a number, so it is the one callers can sum or compare
	 * without parsing.
	 */
	private long storageValue;
	private boolean unusualActivity;
	/**
	 * Typed as a BSON ObjectId while deviceId and userName are Strings, so a caller holding a hex
	 * string must convert it, and the ObjectId String constructor rejects text that is not a valid
	 * id.
	 */
	private ObjectId userId;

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

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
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

	/**
	 * The is-prefixed getter makes the bean property name canAdminRestore, so mappers working from
	 * getters use that key.
	 */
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

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getCpActualFileSize() {
		return cpActualFileSize;
	}

	public void setCpActualFileSize(String cpActualFileSize) {
		this.cpActualFileSize = cpActualFileSize;
	}

	public String getCpCompressedStorage() {
		return cpCompressedStorage;
	}

	public void setCpCompressedStorage(String cpCompressedStorage) {
		this.cpCompressedStorage = cpCompressedStorage;
	}

	public boolean isDeviceAssigned() {
		return deviceAssigned;
	}

	public void setDeviceAssigned(boolean deviceAssigned) {
		this.deviceAssigned = deviceAssigned;
	}

	public long getDeviceCreatedMillis() {
		return deviceCreatedMillis;
	}

	public void setDeviceCreatedMillis(long deviceCreatedMillis) {
		this.deviceCreatedMillis = deviceCreatedMillis;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public List<String> getOwnerList() {
		return ownerList;
	}

	public void setOwnerList(List<String> ownerList) {
		this.ownerList = ownerList;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public boolean isQuarantineDevice() {
		return quarantineDevice;
	}

	public void setQuarantineDevice(boolean quarantineDevice) {
		this.quarantineDevice = quarantineDevice;
	}

	public boolean isServerUserSuspend() {
		return serverUserSuspend;
	}

	public void setServerUserSuspend(boolean serverUserSuspend) {
		this.serverUserSuspend = serverUserSuspend;
	}

	public boolean isShowAssignDevices() {
		return showAssignDevices;
	}

	public void setShowAssignDevices(boolean showAssignDevices) {
		this.showAssignDevices = showAssignDevices;
	}

	public String getStorageUsedByDevice() {
		return storageUsedByDevice;
	}

	public void setStorageUsedByDevice(String storageUsedByDevice) {
		this.storageUsedByDevice = storageUsedByDevice;
	}

	public long getStorageValue() {
		return storageValue;
	}

	public void setStorageValue(long storageValue) {
		this.storageValue = storageValue;
	}

	public boolean isUnusualActivity() {
		return unusualActivity;
	}

	public void setUnusualActivity(boolean unusualActivity) {
		this.unusualActivity = unusualActivity;
	}

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}
}
