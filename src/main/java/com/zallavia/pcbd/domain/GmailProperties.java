/*
 * Holds two default policy names and an auto-migration flag for a cloud, each with a getter and
 * setter. The flag is a primitive boolean, so a document without it loads as false.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Gmail settings of a cloud.
 */
@Document
public class GmailProperties {

	/**
	 * Policies are referenced by name only, so renaming a policy leaves this value pointing at the
	 * old name.
	 */
	private String defaultGmailPolicyName;

	public String getDefaultGmailPolicyName() {
		return defaultGmailPolicyName;
	}

	public void setDefaultGmailPolicyName(String defaultGmailPolicyName) {
		this.defaultGmailPolicyName = defaultGmailPolicyName;
	}

	private String defaultGdrivePolicyName;

	public String getDefaultGdrivePolicyName() {
		return defaultGdrivePolicyName;
	}

	public void setDefaultGdrivePolicyName(String defaultGdrivePolicyName) {
		this.defaultGdrivePolicyName = defaultGdrivePolicyName;
	}

	private boolean autoMigrationEnabled;

	public boolean isAutoMigrationEnabled() {
		return autoMigrationEnabled;
	}

	public void setAutoMigrationEnabled(boolean autoMigrationEnabled) {
		this.autoMigrationEnabled = autoMigrationEnabled;
	}
}
