/*
 * Directory person data kept as a plain object, not a MongoDB document, filled and read through
 * accessors with no checks. memberOf and toBeDeleted have no accessors, so only code with field
 * access, such as a reflection-based mapper, can set or read them.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * Directory (LDAP) person.
 */
public class Person {
	private String adGroupType;
	private String displayName;
	private String emailId;
	private String fullName;
	private String organizationalUnit;
	/**
	 * A boolean, false until set, and independent of every other field.
	 */
	private boolean accountStatus;
	private List<String> memberOf;
	private boolean toBeDeleted;

	public String getAdGroupType() {
		return adGroupType;
	}

	public void setAdGroupType(String adGroupType) {
		this.adGroupType = adGroupType;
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

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public boolean isAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
	}
}
