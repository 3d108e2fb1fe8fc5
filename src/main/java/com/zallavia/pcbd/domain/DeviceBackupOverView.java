/*
 * Collects one device's backup summary (timings, counts, sizes, policy names and account flags) in
 * one mutable document. Calling code fills most fields through setters. Some fields have only a
 * getter and are filled solely when a stored document is loaded, and many have only a setter, so
 * they are written for storage but not read back through this class. Times and counts are split
 * between String and long fields, so callers must match each field's type.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backup summary of a device: first, last and last successful backup, counts, sizes and status.
 */
@Document
public class DeviceBackupOverView {
	/**
	 * Getter only, so the value comes only from a stored document.
	 */
	private String cpActualFileSize;
	private String deviceUUID;
	private String epaInstallationDate;
	private String exchangePolicyName;
	/**
	 * First and last backup times are Strings, while the last successful backup start and end
	 * times are longs. Comparing the two kinds needs a conversion done outside this class.
	 */
	private String firstBkpEndTime;
	private String firstBkpStartTime;
	/**
	 * No setter: the id is assigned on insert when null, and is otherwise loaded back from
	 * storage.
	 */
	@Id
	private ObjectId id;
	private String lastBkpEndTime;
	private String lastBkpStatus;
	/**
	 * Has only a getter, so code can read the value but not set it here; a missing key loads as 0.
	 */
	private long lastHeardTime;
	private long lastSuccessfulBackupEndTime;
	private long lastSuccessfulBackupStartTime;
	/**
	 * Primitive long, so a device with no recorded backups and a document lacking the key both
	 * read as 0.
	 */
	private long noOfSuccessfulBackups;
	/**
	 * Separate policy names per backup kind sit beside the general policyName. Each is only a
	 * name, so a renamed policy is not followed.
	 */
	private String oneDrivePolicyName;
	private String policyName;
	/**
	 * Like lastHeardTime, this field is read-only in this class.
	 */
	private long policyUpdatedTime;
	private String spPolicyName;
	private long storageUtilized;
	private String userName;
	/**
	 * accountStatus, userActive and userDeleted are setter-only booleans that default to false
	 * when never set.
	 */
	private boolean accountStatus;
	private String clientVersion;
	private long currentlyRunningBkpNoOfFiles;
	private long currentlyRunningBkpTotalSizeOfFiles;
	private boolean decoupled;
	/**
	 * The stored key is the field name exactly as written, deviceBolcked. Readers of the raw
	 * document must use that key, and renaming the field would stop old documents from loading the
	 * value.
	 */
	private boolean deviceBolcked;
	private boolean deviceDeleted;
	private String deviceName;
	private String displayName;
	private String deviceType;
	private String emailId;
	/**
	 * The first full backup, the last successful backup and the currently running backup each
	 * carry a file count and total size pair, all held as setter-only longs.
	 */
	private long firstFullBkpNoOfFiles;
	private long firstFullBkpTotalSizeOfFiles;
	private String gdrivePolicyName;
	private String gmailPolicyName;
	private String lastBkpStartTime;
	private String lastSuccessfulBkp;
	/**
	 * Counts for the last successful backup use the key prefix lastSucessfulBkp, which is distinct
	 * from lastSuccessfulBackup on the time fields, so queries must use each key as written.
	 */
	private long lastSucessfulBkpNoOfFiles;
	private long lastSucessfulBkpTotalSizeOfFiles;
	private String location;
	/**
	 * The remaining and total file counts and the total upload size are Strings, not numbers.
	 * Arithmetic on them needs parsing and can fail on non-numeric text.
	 */
	private String noOfFilesRemaining;
	/**
	 * A boxed Long, unlike the other counts: when unset it is null rather than 0, so readers must
	 * handle null before unboxing.
	 */
	private Long noOfSuccessfulRestores;
	private String osType;
	private String osVersion;
	private String reason;
	private String totalNoOfFiles;
	private String totalSizeToUpload;
	private boolean userActive;
	private boolean userDeleted;

	public String getCpActualFileSize() {
		return cpActualFileSize;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getEpaInstallationDate() {
		return epaInstallationDate;
	}

	public void setEpaInstallationDate(String epaInstallationDate) {
		this.epaInstallationDate = epaInstallationDate;
	}

	public String getExchangePolicyName() {
		return exchangePolicyName;
	}

	public void setExchangePolicyName(String exchangePolicyName) {
		this.exchangePolicyName = exchangePolicyName;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public String getFirstBkpStartTime() {
		return firstBkpStartTime;
	}

	public void setFirstBkpStartTime(String firstBkpStartTime) {
		this.firstBkpStartTime = firstBkpStartTime;
	}

	public ObjectId getId() {
		return id;
	}

	public String getLastBkpEndTime() {
		return lastBkpEndTime;
	}

	public void setLastBkpEndTime(String lastBkpEndTime) {
		this.lastBkpEndTime = lastBkpEndTime;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public void setLastBkpStatus(String lastBkpStatus) {
		this.lastBkpStatus = lastBkpStatus;
	}

	public long getLastHeardTime() {
		return lastHeardTime;
	}

	public long getLastSuccessfulBackupEndTime() {
		return lastSuccessfulBackupEndTime;
	}

	public void setLastSuccessfulBackupEndTime(long lastSuccessfulBackupEndTime) {
		this.lastSuccessfulBackupEndTime = lastSuccessfulBackupEndTime;
	}

	public long getLastSuccessfulBackupStartTime() {
		return lastSuccessfulBackupStartTime;
	}

	public void setLastSuccessfulBackupStartTime(long lastSuccessfulBackupStartTime) {
		this.lastSuccessfulBackupStartTime = lastSuccessfulBackupStartTime;
	}

	public long getNoOfSuccessfulBackups() {
		return noOfSuccessfulBackups;
	}

	public void setNoOfSuccessfulBackups(long noOfSuccessfulBackups) {
		this.noOfSuccessfulBackups = noOfSuccessfulBackups;
	}

	public String getOneDrivePolicyName() {
		return oneDrivePolicyName;
	}

	public void setOneDrivePolicyName(String oneDrivePolicyName) {
		this.oneDrivePolicyName = oneDrivePolicyName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public long getPolicyUpdatedTime() {
		return policyUpdatedTime;
	}

	public String getSpPolicyName() {
		return spPolicyName;
	}

	public void setSpPolicyName(String spPolicyName) {
		this.spPolicyName = spPolicyName;
	}

	public long getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(long storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setCurrentlyRunningBkpNoOfFiles(long currentlyRunningBkpNoOfFiles) {
		this.currentlyRunningBkpNoOfFiles = currentlyRunningBkpNoOfFiles;
	}

	public void setCurrentlyRunningBkpTotalSizeOfFiles(long currentlyRunningBkpTotalSizeOfFiles) {
		this.currentlyRunningBkpTotalSizeOfFiles = currentlyRunningBkpTotalSizeOfFiles;
	}

	public void setDecoupled(boolean decoupled) {
		this.decoupled = decoupled;
	}

	public boolean isDeviceBolcked() {
		return deviceBolcked;
	}

	public void setDeviceBolcked(boolean deviceBolcked) {
		this.deviceBolcked = deviceBolcked;
	}

	public boolean isDeviceDeleted() {
		return deviceDeleted;
	}

	public void setDeviceDeleted(boolean deviceDeleted) {
		this.deviceDeleted = deviceDeleted;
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

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setFirstFullBkpNoOfFiles(long firstFullBkpNoOfFiles) {
		this.firstFullBkpNoOfFiles = firstFullBkpNoOfFiles;
	}

	public void setFirstFullBkpTotalSizeOfFiles(long firstFullBkpTotalSizeOfFiles) {
		this.firstFullBkpTotalSizeOfFiles = firstFullBkpTotalSizeOfFiles;
	}

	public void setGdrivePolicyName(String gdrivePolicyName) {
		this.gdrivePolicyName = gdrivePolicyName;
	}

	public void setGmailPolicyName(String gmailPolicyName) {
		this.gmailPolicyName = gmailPolicyName;
	}

	public void setLastBkpStartTime(String lastBkpStartTime) {
		this.lastBkpStartTime = lastBkpStartTime;
	}

	public void setLastSuccessfulBkp(String lastSuccessfulBkp) {
		this.lastSuccessfulBkp = lastSuccessfulBkp;
	}

	public void setLastSucessfulBkpNoOfFiles(long lastSucessfulBkpNoOfFiles) {
		this.lastSucessfulBkpNoOfFiles = lastSucessfulBkpNoOfFiles;
	}

	public void setLastSucessfulBkpTotalSizeOfFiles(long lastSucessfulBkpTotalSizeOfFiles) {
		this.lastSucessfulBkpTotalSizeOfFiles = lastSucessfulBkpTotalSizeOfFiles;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setNoOfFilesRemaining(String noOfFilesRemaining) {
		this.noOfFilesRemaining = noOfFilesRemaining;
	}

	public void setNoOfSuccessfulRestores(Long noOfSuccessfulRestores) {
		this.noOfSuccessfulRestores = noOfSuccessfulRestores;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public void setTotalSizeToUpload(String totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public void setUserActive(boolean userActive) {
		this.userActive = userActive;
	}

	public void setUserDeleted(boolean userDeleted) {
		this.userDeleted = userDeleted;
	}
}
