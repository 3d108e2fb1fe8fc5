/*
 * Carries one directory user's identity, contact fields, product type, default policy name for
 * each product and backup switch for each product, as a plain bean with no logic between fields.
 * Each setter stores its argument as given and each getter returns it, so this class does not keep
 * a backup switch and its matching policy name consistent. String fields start null and boolean
 * fields start false until set.
 */
package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user read from Azure AD (Microsoft Graph), Okta or OneLogin, with the products and default policies given to it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AADUserElement {
	/**
	 * Default policy names for each product are plain strings that this class never checks against
	 * any list of policies, and they stay null when the source sends none.
	 */
	private String defaultExchangePolicy;
	private String defaultGdrivePolicy;
	private String defaultGmailPolicy;
	private String defaultOdbPolicy;
	private String defaultPolicy;
	private String defaultSharepointPolicy;
	private String defaultSyncPolicy;
	private String department;
	private String displayName;
	/**
	 * The identifier is kept as given, and nothing here checks that it is unique or non-null.
	 */
	private String id;
	private String mail;
	private String officeLocation;
	/**
	 * The password is held as a plain String and is stored and returned unchanged by its
	 * accessors.
	 */
	private String password;
	/**
	 * The product type is free text, and no set of values is enforced.
	 */
	private String productType;
	private String userName;
	/**
	 * The user principal name and the mail are separate fields and may differ, and nothing here
	 * fills one from the other.
	 */
	private String userPrincipalName;
	/**
	 * The account and backup switches are primitives, so a JSON body that leaves one out
	 * deserializes to false rather than null.
	 */
	private boolean accountEnabled;
	private boolean backupEnabled;
	private boolean exchangeBkpEnabled;
	private boolean gdriveBkpEnabled;
	private boolean gmailBkpEnabled;
	private boolean onedriveBkpEnabled;
	private boolean sharePointBkpEnabled;
	private boolean syncEnabled;

	public String getDefaultExchangePolicy() {
		return defaultExchangePolicy;
	}

	public void setDefaultExchangePolicy(String defaultExchangePolicy) {
		this.defaultExchangePolicy = defaultExchangePolicy;
	}

	public String getDefaultGdrivePolicy() {
		return defaultGdrivePolicy;
	}

	public void setDefaultGdrivePolicy(String defaultGdrivePolicy) {
		this.defaultGdrivePolicy = defaultGdrivePolicy;
	}

	public String getDefaultGmailPolicy() {
		return defaultGmailPolicy;
	}

	public void setDefaultGmailPolicy(String defaultGmailPolicy) {
		this.defaultGmailPolicy = defaultGmailPolicy;
	}

	public String getDefaultOdbPolicy() {
		return defaultOdbPolicy;
	}

	public void setDefaultOdbPolicy(String defaultOdbPolicy) {
		this.defaultOdbPolicy = defaultOdbPolicy;
	}

	public String getDefaultPolicy() {
		return defaultPolicy;
	}

	public void setDefaultPolicy(String defaultPolicy) {
		this.defaultPolicy = defaultPolicy;
	}

	public String getDefaultSharepointPolicy() {
		return defaultSharepointPolicy;
	}

	public void setDefaultSharepointPolicy(String defaultSharepointPolicy) {
		this.defaultSharepointPolicy = defaultSharepointPolicy;
	}

	public String getDefaultSyncPolicy() {
		return defaultSyncPolicy;
	}

	public void setDefaultSyncPolicy(String defaultSyncPolicy) {
		this.defaultSyncPolicy = defaultSyncPolicy;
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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getOfficeLocation() {
		return officeLocation;
	}

	public void setOfficeLocation(String officeLocation) {
		this.officeLocation = officeLocation;
	}

	/**
	 * This getter returns the stored password itself, so a Jackson serializer that writes this
	 * bean writes the password too unless it is configured to skip it.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}

	/**
	 * The bean getter for a boolean uses the is prefix, so the property is named accountEnabled.
	 */
	public boolean isAccountEnabled() {
		return accountEnabled;
	}

	public void setAccountEnabled(boolean accountEnabled) {
		this.accountEnabled = accountEnabled;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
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

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	/**
	 * The getter spells SharePoint with a capital P, so the property name is sharePointBkpEnabled,
	 * unlike defaultSharepointPolicy.
	 */
	public boolean isSharePointBkpEnabled() {
		return sharePointBkpEnabled;
	}

	public void setSharePointBkpEnabled(boolean sharePointBkpEnabled) {
		this.sharePointBkpEnabled = sharePointBkpEnabled;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	/**
	 * Setting this switch changes no other field, and the overall backupEnabled flag is kept
	 * separately.
	 */
	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}
}
