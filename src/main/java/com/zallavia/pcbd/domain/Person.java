package com.zallavia.pcbd.domain;

/**
 * Directory (LDAP) person.
 */
public class Person {
	private String adGroupType;
	private String displayName;
	private String emailId;
	private String fullName;
	private String organizationalUnit;
	private boolean accountStatus;

	public String getAdGroupType() {
		return adGroupType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getFullName() {
		return fullName;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public boolean isAccountStatus() {
		return accountStatus;
	}
}
