/*
 * Gathers what is held about one user: login ids for several directories, an enable flag for each
 * product, the policy name in force for each product, mini cloud membership, storage and sync
 * details, keys, and status flags. Every accessor stores and returns the value as given, so each
 * reference field starts null and each flag starts false. The only Jackson annotation here keeps
 * the password hash out of JSON.
 */
package com.zallavia.paracloud.element;

import org.bson.types.ObjectId;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A user as shown to the portal and the agents: identity, products, policies and status.
 */
public class UserElement {
	/**
	 * The Azure AD and OneDrive login ids are separate strings; nothing here keeps them in step
	 * with emailId or userName.
	 */
	private String aadLoginId;
	/**
	 * Consent is a string, not a boolean, so it holds whatever text the caller sets.
	 */
	private String consentGiven;
	private String emailId;
	/**
	 * One policy name per product: Exchange, OneDrive, backup, SharePoint and sync here, and Gmail
	 * and Google Drive further down. Each is only a name, not a policy object.
	 */
	private String exchangePolicyName;
	/**
	 * A wrapper around a list, so a user can belong to several mini clouds; it stays null until
	 * set.
	 */
	private MiniCloudElementList miniCloudElementList;
	private String odbLoginId;
	private String oneDrivePolicyName;
	private String policyName;
	private String spPolicyName;
	/**
	 * Status is a free string, kept apart from the active, deleted and suspended flags below; this
	 * class does not make them agree.
	 */
	private String status;
	private String syncPolicyName;
	/**
	 * The only field typed by the BSON library rather than by a plain Java type, so the MongoDB
	 * driver types must be on the classpath.
	 */
	private ObjectId userId;
	/**
	 * userName, emailId, userPrinicipalName and displayName are separate values; none is derived
	 * from another here.
	 */
	private String userName;
	/**
	 * Primitive flags, each false until set; as far as this class is concerned, active, deleted
	 * and suspended can all be true at once.
	 */
	private boolean active;
	/**
	 * Product enable flags are independent, so turning on one kind of backup does not turn on
	 * another.
	 */
	private boolean backupEnabled;
	private boolean deleted;
	private boolean exchangeBkpEnabled;
	private boolean onedriveBkpEnabled;
	private boolean serverBackupEnabled;
	private boolean shareEnabled;
	private boolean sharePointBkpEnabled;
	private boolean site;
	private boolean suspended;
	/**
	 * The Azure unique id is a string of its own, not derived from either login id above.
	 */
	private String azureUniqueId;
	private boolean externalStorageAuthorized;
	private boolean gdriveBkpEnabled;
	private boolean gmailBkpEnabled;
	/**
	 * The Google secret key and the security recovery key are plain strings; this class applies no
	 * encoding or check to either.
	 */
	private String googleSecretKey;
	/**
	 * The timestamp is kept as a string and is never parsed here.
	 */
	private String lastModifiedTimestamp;
	private String securityRecoveryKey;
	/**
	 * Storage used is a string, so it carries whatever unit or format the setter was given.
	 */
	private String storageUtilized;
	private String syncAccessType;
	private boolean syncEnabled;
	private String userGroup;
	/**
	 * Renaming this field or its accessors changes the property name that bean tools read and
	 * write.
	 */
	private String userPrinicipalName;
	private String displayName;
	private String department;
	private String location;
	private String userType;
	private String gmailPolicyName;
	private String gdrivePolicyName;
	/** The stored hash of a local account's password: handed to the handlers, not shown. */
	private String passwdHash;

	public String getAadLoginId() {
		return aadLoginId;
	}

	public void setAadLoginId(String aadLoginId) {
		this.aadLoginId = aadLoginId;
	}

	public String getConsentGiven() {
		return consentGiven;
	}

	public void setConsentGiven(String consentGiven) {
		this.consentGiven = consentGiven;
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

	public void setExchangePolicyName(String exchangePolicyName) {
		this.exchangePolicyName = exchangePolicyName;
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

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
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

	public String getSpPolicyName() {
		return spPolicyName;
	}

	public void setSpPolicyName(String spPolicyName) {
		this.spPolicyName = spPolicyName;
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

	public void setSyncPolicyName(String syncPolicyName) {
		this.syncPolicyName = syncPolicyName;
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

	public void setServerBackupEnabled(boolean serverBackupEnabled) {
		this.serverBackupEnabled = serverBackupEnabled;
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

	public void setSite(boolean site) {
		this.site = site;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public String getAzureUniqueId() {
		return azureUniqueId;
	}

	public void setAzureUniqueId(String azureUniqueId) {
		this.azureUniqueId = azureUniqueId;
	}

	public boolean isExternalStorageAuthorized() {
		return externalStorageAuthorized;
	}

	public void setExternalStorageAuthorized(boolean externalStorageAuthorized) {
		this.externalStorageAuthorized = externalStorageAuthorized;
	}

	public boolean isGdriveBkpEnabled() {
		return gdriveBkpEnabled;
	}

	public void setGdriveBkpEnabled(boolean gdriveBkpEnabled) {
		this.gdriveBkpEnabled = gdriveBkpEnabled;
	}

	public boolean isGmailBkpEnabled() {
		return gmailBkpEnabled;
	}

	public void setGmailBkpEnabled(boolean gmailBkpEnabled) {
		this.gmailBkpEnabled = gmailBkpEnabled;
	}

	public String getGoogleSecretKey() {
		return googleSecretKey;
	}

	public void setGoogleSecretKey(String googleSecretKey) {
		this.googleSecretKey = googleSecretKey;
	}

	public String getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getSecurityRecoveryKey() {
		return securityRecoveryKey;
	}

	public void setSecurityRecoveryKey(String securityRecoveryKey) {
		this.securityRecoveryKey = securityRecoveryKey;
	}

	public String getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(String storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

	public String getSyncAccessType() {
		return syncAccessType;
	}

	public void setSyncAccessType(String syncAccessType) {
		this.syncAccessType = syncAccessType;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public String getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(String userGroup) {
		this.userGroup = userGroup;
	}

	public String getUserPrinicipalName() {
		return userPrinicipalName;
	}

	public void setUserPrinicipalName(String userPrinicipalName) {
		this.userPrinicipalName = userPrinicipalName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getGmailPolicyName() {
		return gmailPolicyName;
	}

	public void setGmailPolicyName(String gmailPolicyName) {
		this.gmailPolicyName = gmailPolicyName;
	}

	public String getGdrivePolicyName() {
		return gdrivePolicyName;
	}

	public void setGdrivePolicyName(String gdrivePolicyName) {
		this.gdrivePolicyName = gdrivePolicyName;
	}

	@JsonIgnore
	public String getPasswdHash() {
		return passwdHash;
	}

	public void setPasswdHash(String passwdHash) {
		this.passwdHash = passwdHash;
	}
}
