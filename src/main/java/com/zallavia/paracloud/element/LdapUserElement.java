/*
 * Carries the data for one user to be created: identity strings, an account flag, the user's place
 * in the organisation, and a default policy name for each product. Every field has one getter and
 * one setter that store and return the value exactly as given, with no checks or conversion. Any
 * string left unset stays null, and the one flag stays false.
 */
package com.zallavia.paracloud.element;

/**
 * A user to create from LDAP or Azure AD: names, mail, location and default policies.
 */
public class LdapUserElement {
	/**
	 * The general and sync default policy names are plain strings; nothing here checks that a
	 * policy of that name exists.
	 */
	private String defaultPolicy;
	private String defaultSyncPolicy;
	private String displayName;
	private String emailId;
	private String userName;
	/**
	 * A primitive boolean, so a user whose status is never set reads back as false, never null.
	 */
	private boolean accountStatus;
	/**
	 * One default policy name per product; each is set on its own, and a null one simply means no
	 * value was given for that product.
	 */
	private String defaultExchangePolicy;
	private String defaultGdrivePolicyName;
	private String defaultGmailPolicy;
	private String defaultO365Policy;
	private String defaultODBPolicy;
	private String defaultSharePointPolicy;
	/**
	 * Department, location and organisational unit are free strings stored as given, with no
	 * format or list of allowed values enforced here.
	 */
	private String department;
	private String location;
	private String organizationUnit;

	public String getDefaultPolicy() {
		return defaultPolicy;
	}

	public void setDefaultPolicy(String defaultPolicy) {
		this.defaultPolicy = defaultPolicy;
	}

	public String getDefaultSyncPolicy() {
		return defaultSyncPolicy;
	}

	public void setDefaultSyncPolicy(String defaultSyncPolicy) {
		this.defaultSyncPolicy = defaultSyncPolicy;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Named with the is prefix, so bean tools such as Jackson see this property as accountStatus.
	 */
	public boolean isAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getDefaultExchangePolicy() {
		return defaultExchangePolicy;
	}

	public void setDefaultExchangePolicy(String defaultExchangePolicy) {
		this.defaultExchangePolicy = defaultExchangePolicy;
	}

	public String getDefaultGdrivePolicyName() {
		return defaultGdrivePolicyName;
	}

	public void setDefaultGdrivePolicyName(String defaultGdrivePolicyName) {
		this.defaultGdrivePolicyName = defaultGdrivePolicyName;
	}

	public String getDefaultGmailPolicy() {
		return defaultGmailPolicy;
	}

	public void setDefaultGmailPolicy(String defaultGmailPolicy) {
		this.defaultGmailPolicy = defaultGmailPolicy;
	}

	public String getDefaultO365Policy() {
		return defaultO365Policy;
	}

	public void setDefaultO365Policy(String defaultO365Policy) {
		this.defaultO365Policy = defaultO365Policy;
	}

	public String getDefaultODBPolicy() {
		return defaultODBPolicy;
	}

	public void setDefaultODBPolicy(String defaultODBPolicy) {
		this.defaultODBPolicy = defaultODBPolicy;
	}

	public String getDefaultSharePointPolicy() {
		return defaultSharePointPolicy;
	}

	public void setDefaultSharePointPolicy(String defaultSharePointPolicy) {
		this.defaultSharePointPolicy = defaultSharePointPolicy;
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

	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}
}
