/*
 * Holds an auto-migration flag that is only readable, filled by the MongoDB mapping, and a default
 * policy name that callers can both read and set.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * SharePoint settings of a cloud.
 */
@Document
public class SharePointProperties {
	private boolean autoMigrationEnabled;

	public boolean isAutoMigrationEnabled() {
		return autoMigrationEnabled;
	}

	private String defaultSpPolicyName;

	public String getDefaultSpPolicyName() {
		return defaultSpPolicyName;
	}

	public void setDefaultSpPolicyName(String defaultSpPolicyName) {
		this.defaultSpPolicyName = defaultSpPolicyName;
	}
}
