/*
 * Stores one user as a MongoDB document keyed by the ObjectId userId. It holds per-product policy
 * names, per-product backup flags, lists of administered policies, role flags, account state, and
 * migration and failure codes. Every field has a plain getter and setter that store or return the
 * value as given, with no validation and no link between fields. Related fields such as userName
 * and userNameLowerCase, or the admin flags, stay consistent only if callers set them together.
 * Primitive fields default to false or 0 until set or loaded, and list and string fields to null.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A user of a cloud: identity, enabled products, assigned policies, roles and state.
 */
@Document
public class User {
	/**
	 * Login id strings (aadLoginId and odbLoginId) are held apart from userName and emailId, and
	 * nothing here keeps them in step.
	 */
	private String aadLoginId;
	/**
	 * Names of policies this user administers; the getter returns the stored list itself, not a
	 * copy, so edits through it change this user, and it is null when the document lacks the
	 * field. The gdrive, gmail, odb and sync admin lists behave the same way.
	 */
	private List<String> backupPoliciesAdmin;
	/**
	 * Held as a String rather than a boolean, so callers compare its text.
	 */
	private String consentGiven;
	/**
	 * Created and last-modified times are Strings, while policyModifiedTime,
	 * syncPolicyModifiedTime, softBlockedTime and lastLoggedInTime are longs, so code that reads
	 * times must use the type of each field.
	 */
	private String createdTimestamp;
	private String emailId;
	/**
	 * Each product has its own policy name string; the name is not a reference, so nothing here
	 * checks that a policy of that name exists.
	 */
	private String exchangePolicyName;
	private List<String> gdrivePoliciesAdmin;
	private String gdrivePolicyName;
	private List<String> gmailPoliciesAdmin;
	private String gmailPolicyName;
	private String lastModifiedTimestamp;
	private String location;
	private List<String> odbPoliciesAdmin;
	private String oneDrivePolicyName;
	/**
	 * Holds whatever string is passed; no hashing or comparison happens in this class.
	 */
	private String passwdHash;
	/**
	 * Set separately from policyName; changing policyName does not update this time.
	 */
	private long policyModifiedTime;
	private String policyName;
	/**
	 * Stored as given, like googleSecretKey; this class neither generates nor checks it.
	 */
	private String securityRecoveryKey;
	private String siteId;
	/**
	 * The site flag and siteId are set independently, so a user with site true may still have a
	 * null siteId.
	 */
	private boolean site;
	private String spPolicyName;
	private String syncAccessType;
	private List<String> syncPoliciesAdmin;
	private long syncPolicyModifiedTime;
	private String syncPolicyName;
	/**
	 * The document key; null on a new User until set or until Spring Data MongoDB assigns one on
	 * first save. The setter lets a caller choose the key before saving.
	 */
	@Id
	private ObjectId userId;
	private String userName;
	private UserSyncOverView userSyncOverView;
	/**
	 * A String, not the nested TYPE enum, so comparing it with TYPE.SERVER goes through the
	 * constant's name().
	 */
	private String userType;
	/**
	 * accountStatus, active, deleted and suspended are separate booleans; no setter changes
	 * another, so a user can be both active and deleted unless callers prevent it.
	 */
	private boolean accountStatus;
	private boolean active;
	/**
	 * admin, readOnlyAdmin and superAdmin are independent; setting one does not clear the others,
	 * so role checks must read each flag.
	 */
	private boolean admin;
	/**
	 * backupEnabled is separate from the per-product flags that follow, and nothing here makes
	 * either imply the other.
	 */
	private boolean backupEnabled;
	private boolean deleted;
	private boolean exchangeBkpEnabled;
	private boolean gdriveBkpEnabled;
	private boolean gmailBkpEnabled;
	private boolean guest;
	private boolean localUser;
	private boolean onedriveBkpEnabled;
	private boolean readOnlyAdmin;
	private boolean serverBackupEnabled;
	private boolean shareEnabled;
	private boolean sharePointBkpEnabled;
	/**
	 * softBlockEnabled and softBlockedTime are set separately; clearing the flag leaves the stored
	 * time as it was.
	 */
	private boolean softBlockEnabled;
	private boolean superAdmin;
	private boolean suspended;
	/**
	 * syncEnabled does not depend on syncPolicyName or syncAccessType being set.
	 */
	private boolean syncEnabled;
	private String department;
	private String displayName;
	/**
	 * False on a new User, so a loaded document without this field also reads as false.
	 */
	private boolean firstLogin;
	private String googleSecretKey;
	private String migratedBy;
	private String odbLoginId;
	private long softBlockedTime;
	/**
	 * Not derived from userName; setUserName leaves it unchanged, so a caller that renames a user
	 * sets both to keep them matching, e.g. userName "Admin01" pairs with "admin01".
	 */
	private String userNameLowerCase;
	private long lastLoggedInTime;
	/**
	 * An int code, 0 when unset; gsuiteDeviceFailType is a separate String set by its own setter.
	 */
	private int gsuiteDeviceFailStatus;
	private String gsuiteDeviceFailType;

	public String getAadLoginId() {
		return aadLoginId;
	}

	public void setAadLoginId(String aadLoginId) {
		this.aadLoginId = aadLoginId;
	}

	public List<String> getBackupPoliciesAdmin() {
		return backupPoliciesAdmin;
	}

	public void setBackupPoliciesAdmin(List<String> backupPoliciesAdmin) {
		this.backupPoliciesAdmin = backupPoliciesAdmin;
	}

	public String getConsentGiven() {
		return consentGiven;
	}

	public void setConsentGiven(String consentGiven) {
		this.consentGiven = consentGiven;
	}

	public String getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(String createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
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

	public List<String> getGdrivePoliciesAdmin() {
		return gdrivePoliciesAdmin;
	}

	public void setGdrivePoliciesAdmin(List<String> gdrivePoliciesAdmin) {
		this.gdrivePoliciesAdmin = gdrivePoliciesAdmin;
	}

	public String getGdrivePolicyName() {
		return gdrivePolicyName;
	}

	public void setGdrivePolicyName(String gdrivePolicyName) {
		this.gdrivePolicyName = gdrivePolicyName;
	}

	public List<String> getGmailPoliciesAdmin() {
		return gmailPoliciesAdmin;
	}

	public void setGmailPoliciesAdmin(List<String> gmailPoliciesAdmin) {
		this.gmailPoliciesAdmin = gmailPoliciesAdmin;
	}

	public String getGmailPolicyName() {
		return gmailPolicyName;
	}

	public void setGmailPolicyName(String gmailPolicyName) {
		this.gmailPolicyName = gmailPolicyName;
	}

	public String getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public List<String> getOdbPoliciesAdmin() {
		return odbPoliciesAdmin;
	}

	public void setOdbPoliciesAdmin(List<String> odbPoliciesAdmin) {
		this.odbPoliciesAdmin = odbPoliciesAdmin;
	}

	public String getOneDrivePolicyName() {
		return oneDrivePolicyName;
	}

	public void setOneDrivePolicyName(String oneDrivePolicyName) {
		this.oneDrivePolicyName = oneDrivePolicyName;
	}

	public String getPasswdHash() {
		return passwdHash;
	}

	public void setPasswdHash(String passwdHash) {
		this.passwdHash = passwdHash;
	}

	public long getPolicyModifiedTime() {
		return policyModifiedTime;
	}

	public void setPolicyModifiedTime(long policyModifiedTime) {
		this.policyModifiedTime = policyModifiedTime;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getSecurityRecoveryKey() {
		return securityRecoveryKey;
	}

	public void setSecurityRecoveryKey(String securityRecoveryKey) {
		this.securityRecoveryKey = securityRecoveryKey;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public boolean isSite() {
		return site;
	}

	public void setSite(boolean site) {
		this.site = site;
	}

	public String getSpPolicyName() {
		return spPolicyName;
	}

	public void setSpPolicyName(String spPolicyName) {
		this.spPolicyName = spPolicyName;
	}

	public String getSyncAccessType() {
		return syncAccessType;
	}

	public void setSyncAccessType(String syncAccessType) {
		this.syncAccessType = syncAccessType;
	}

	public List<String> getSyncPoliciesAdmin() {
		return syncPoliciesAdmin;
	}

	public void setSyncPoliciesAdmin(List<String> syncPoliciesAdmin) {
		this.syncPoliciesAdmin = syncPoliciesAdmin;
	}

	public long getSyncPolicyModifiedTime() {
		return syncPolicyModifiedTime;
	}

	public void setSyncPolicyModifiedTime(long syncPolicyModifiedTime) {
		this.syncPolicyModifiedTime = syncPolicyModifiedTime;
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

	/**
	 * Returns the embedded object itself, not a copy, so changes through it alter this user.
	 */
	public UserSyncOverView getUserSyncOverView() {
		return userSyncOverView;
	}

	public void setUserSyncOverView(UserSyncOverView userSyncOverView) {
		this.userSyncOverView = userSyncOverView;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public boolean isAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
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

	public boolean isGuest() {
		return guest;
	}

	public void setGuest(boolean guest) {
		this.guest = guest;
	}

	public boolean isLocalUser() {
		return localUser;
	}

	public void setLocalUser(boolean localUser) {
		this.localUser = localUser;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isReadOnlyAdmin() {
		return readOnlyAdmin;
	}

	public void setReadOnlyAdmin(boolean readOnlyAdmin) {
		this.readOnlyAdmin = readOnlyAdmin;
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

	public boolean isSoftBlockEnabled() {
		return softBlockEnabled;
	}

	public void setSoftBlockEnabled(boolean softBlockEnabled) {
		this.softBlockEnabled = softBlockEnabled;
	}

	public boolean isSuperAdmin() {
		return superAdmin;
	}

	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isFirstLogin() {
		return firstLogin;
	}

	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	public String getGoogleSecretKey() {
		return googleSecretKey;
	}

	public void setGoogleSecretKey(String googleSecretKey) {
		this.googleSecretKey = googleSecretKey;
	}

	public String getMigratedBy() {
		return migratedBy;
	}

	public void setMigratedBy(String migratedBy) {
		this.migratedBy = migratedBy;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public long getSoftBlockedTime() {
		return softBlockedTime;
	}

	public void setSoftBlockedTime(long softBlockedTime) {
		this.softBlockedTime = softBlockedTime;
	}

	public String getUserNameLowerCase() {
		return userNameLowerCase;
	}

	public void setUserNameLowerCase(String userNameLowerCase) {
		this.userNameLowerCase = userNameLowerCase;
	}

	public long getLastLoggedInTime() {
		return lastLoggedInTime;
	}

	public void setLastLoggedInTime(long lastLoggedInTime) {
		this.lastLoggedInTime = lastLoggedInTime;
	}

	public int getGsuiteDeviceFailStatus() {
		return gsuiteDeviceFailStatus;
	}

	public void setGsuiteDeviceFailStatus(int gsuiteDeviceFailStatus) {
		this.gsuiteDeviceFailStatus = gsuiteDeviceFailStatus;
	}

	public String getGsuiteDeviceFailType() {
		return gsuiteDeviceFailType;
	}

	public void setGsuiteDeviceFailType(String gsuiteDeviceFailType) {
		this.gsuiteDeviceFailType = gsuiteDeviceFailType;
	}

	/**
	 * Declared after the methods, as are the fields below; field position does not affect how they
	 * are stored, and the ints start at 0 and the booleans at false.
	 */
	private int dataMigrationStatus;

	public int getDataMigrationStatus() {
		return dataMigrationStatus;
	}

	public void setDataMigrationStatus(int dataMigrationStatus) {
		this.dataMigrationStatus = dataMigrationStatus;
	}

	/**
	 * Null until set; a folder name string set independently of dataMigrationStatus.
	 */
	private String dataMigrationFolderName;

	public String getDataMigrationFolderName() {
		return dataMigrationFolderName;
	}

	public void setDataMigrationFolderName(String dataMigrationFolderName) {
		this.dataMigrationFolderName = dataMigrationFolderName;
	}

	/**
	 * targetDeleted and targetStatus are kept apart from deleted and the other account flags; no
	 * setter links them.
	 */
	private boolean targetDeleted;

	public boolean isTargetDeleted() {
		return targetDeleted;
	}

	public void setTargetDeleted(boolean targetDeleted) {
		this.targetDeleted = targetDeleted;
	}

	private int targetStatus;

	public int getTargetStatus() {
		return targetStatus;
	}

	public void setTargetStatus(int targetStatus) {
		this.targetStatus = targetStatus;
	}

	/**
	 * mailBoxFailed and exchangeFailedReason are set separately, so a reason code can remain after
	 * the flag is cleared.
	 */
	private boolean mailBoxFailed;

	public boolean isMailBoxFailed() {
		return mailBoxFailed;
	}

	public void setMailBoxFailed(boolean mailBoxFailed) {
		this.mailBoxFailed = mailBoxFailed;
	}

	private int exchangeFailedReason;

	public int getExchangeFailedReason() {
		return exchangeFailedReason;
	}

	public void setExchangeFailedReason(int exchangeFailedReason) {
		this.exchangeFailedReason = exchangeFailedReason;
	}

	/**
	 * Holds one constant, SERVER; because userType is a String, code that stores or compares this
	 * constant uses its name().
	 */
	public enum TYPE {
		SERVER
	}
}
