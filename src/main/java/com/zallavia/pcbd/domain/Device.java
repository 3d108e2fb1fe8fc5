/*
 * Holds one device's registration, version, owner and status data as a mutable bean in which every
 * field has a getter and setter. Field names are the stored keys, so renaming a field changes what
 * is read and written. The nested TYPE enum supplies the strings expected in deviceType.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A registered device (agent, or Office 365 / Google account treated as one) of a user.
 */
@Document
public class Device {
	private String clientServiceVersion;
	private String clientVersion;
	private String deviceCreatedDate;
	private String deviceName;
	private String deviceType;
	/**
	 * deviceUUID is a String key separate from the ObjectId id; the two are set independently, and
	 * nothing here keeps them consistent.
	 */
	private String deviceUUID;
	private String displayName;
	/**
	 * If left null, an ObjectId is generated when the document is inserted; setting an existing id
	 * before a save replaces that stored document.
	 */
	@Id
	private ObjectId id;
	private String osType;
	private String osVersion;
	/**
	 * The owner is stored both as userId and as userName. The setters are independent, so a caller
	 * changing the owner must update both.
	 */
	private ObjectId userId;
	private String userName;
	/**
	 * Status flags are primitive booleans, so a stored document without the key loads as false.
	 */
	private boolean blocked;
	private boolean canAdminRestore;
	private boolean decoupled;
	private boolean deleted;
	private boolean quarantineDevice;
	/**
	 * deltaToken and prevDeltaToken have separate setters, and nothing here copies the current
	 * token into prevDeltaToken. A caller that wants the previous token kept must read and store
	 * it before overwriting.
	 */
	private String deltaToken;
	private String deviceTempPath;
	/**
	 * A long here, while deviceCreatedDate is a String; a missing key loads as 0.
	 */
	private long lastModifiedTimestamp;
	private String prevDeltaToken;
	private boolean remoteWipeEnabled;

	public String getClientServiceVersion() {
		return clientServiceVersion;
	}

	public void setClientServiceVersion(String clientServiceVersion) {
		this.clientServiceVersion = clientServiceVersion;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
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

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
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

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isQuarantineDevice() {
		return quarantineDevice;
	}

	public void setQuarantineDevice(boolean quarantineDevice) {
		this.quarantineDevice = quarantineDevice;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}

	public String getDeviceTempPath() {
		return deviceTempPath;
	}

	public void setDeviceTempPath(String deviceTempPath) {
		this.deviceTempPath = deviceTempPath;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getPrevDeltaToken() {
		return prevDeltaToken;
	}

	public void setPrevDeltaToken(String prevDeltaToken) {
		this.prevDeltaToken = prevDeltaToken;
	}

	public boolean isRemoteWipeEnabled() {
		return remoteWipeEnabled;
	}

	public void setRemoteWipeEnabled(boolean remoteWipeEnabled) {
		this.remoteWipeEnabled = remoteWipeEnabled;
	}

	/**
	 * Kinds of device. The product string is the value held in deviceType.
	 */
	public enum TYPE {
		/**
		 * getProduct returns name(), so the string is the exact constant: ONEDRIVE gives
		 * "ONEDRIVE". Comparisons are case-sensitive, and renaming a constant changes the expected
		 * deviceType value.
		 */
		BACKUP, GMAIL, GOOGLEDRIVE, ONEDRIVE, OUTLOOK, SERVER, SHAREPOINT;

		public String getProduct() {
			return name();
		}
	}
}
