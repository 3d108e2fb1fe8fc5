package com.zallavia.paracloud.element;

import org.bson.types.ObjectId;

public class UserElement {
	private String aadLoginId;
	private String consentGiven;
	private String emailId;
	private String exchangePolicyName;
	private MiniCloudElementList miniCloudElementList;
	private String odbLoginId;
	private String oneDrivePolicyName;
	private String policyName;
	private String spPolicyName;
	private String status;
	private String syncPolicyName;
	private ObjectId userId;
	private String userName;
	private boolean active;
	private boolean backupEnabled;
	private boolean deleted;
	private boolean exchangeBkpEnabled;
	private boolean onedriveBkpEnabled;
	private boolean serverBackupEnabled;
	private boolean shareEnabled;
	private boolean sharePointBkpEnabled;
	private boolean site;
	private boolean suspended;
	private String azureUniqueId;
	private boolean externalStorageAuthorized;
	private boolean gdriveBkpEnabled;
	private boolean gmailBkpEnabled;
	private String googleSecretKey;
	private String lastModifiedTimestamp;
	private String securityRecoveryKey;
	private String storageUtilized;
	private String syncAccessType;
	private boolean syncEnabled;
	private String userGroup;
	private String userPrinicipalName;

	public String getAadLoginId() {
		return aadLoginId;
	}

	public String getConsentGiven() {
		return consentGiven;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getExchangePolicyName() {
		return exchangePolicyName;
	}

	public MiniCloudElementList getMiniCloudElementList() {
		return miniCloudElementList;
	}

	public void setMiniCloudElementList(MiniCloudElementList miniCloudElementList) {
		this.miniCloudElementList = miniCloudElementList;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public String getOneDrivePolicyName() {
		return oneDrivePolicyName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public String getSpPolicyName() {
		return spPolicyName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

	public ObjectId getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
		this.exchangeBkpEnabled = exchangeBkpEnabled;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isServerBackupEnabled() {
		return serverBackupEnabled;
	}

	public boolean isShareEnabled() {
		return shareEnabled;
	}

	public void setShareEnabled(boolean shareEnabled) {
		this.shareEnabled = shareEnabled;
	}

	public boolean isSharePointBkpEnabled() {
		return sharePointBkpEnabled;
	}

	public void setSharePointBkpEnabled(boolean sharePointBkpEnabled) {
		this.sharePointBkpEnabled = sharePointBkpEnabled;
	}

	public boolean isSite() {
		return site;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setAzureUniqueId(String azureUniqueId) {
		this.azureUniqueId = azureUniqueId;
	}

	public void setExternalStorageAuthorized(boolean externalStorageAuthorized) {
		this.externalStorageAuthorized = externalStorageAuthorized;
	}

	public void setGdriveBkpEnabled(boolean gdriveBkpEnabled) {
		this.gdriveBkpEnabled = gdriveBkpEnabled;
	}

	public void setGmailBkpEnabled(boolean gmailBkpEnabled) {
		this.gmailBkpEnabled = gmailBkpEnabled;
	}

	public void setGoogleSecretKey(String googleSecretKey) {
		this.googleSecretKey = googleSecretKey;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public void setSecurityRecoveryKey(String securityRecoveryKey) {
		this.securityRecoveryKey = securityRecoveryKey;
	}

	public void setStorageUtilized(String storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

	public void setSyncAccessType(String syncAccessType) {
		this.syncAccessType = syncAccessType;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public void setUserGroup(String userGroup) {
		this.userGroup = userGroup;
	}

	public void setUserPrinicipalName(String userPrinicipalName) {
		this.userPrinicipalName = userPrinicipalName;
	}
}
