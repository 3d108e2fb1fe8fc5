/*
 * Four independent settings with plain accessors and no checks: two policy names held as strings
 * and two booleans, each stored by Spring Data MongoDB as its own field.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Defaults applied to users created from Microsoft Graph: default policies and auto-migration
 * flags.
 */
@Document
public class MSGraphUserProperties {
	/**
	 * A policy is named by string here, not referenced, so nothing in this class ties it to an
	 * existing policy or notices when one is renamed.
	 */
	private String defaultExchangePolicyName;
	private String defaultOdbPolicyName;
	/**
	 * Defaults to false, so auto-migration stays off until it is set or loaded as true.
	 */
	private boolean exAutoMigrationEnabled;
	private boolean odbAutoMigrationEnabled;

	public String getDefaultExchangePolicyName() {
		return defaultExchangePolicyName;
	}

	public void setDefaultExchangePolicyName(String defaultExchangePolicyName) {
		this.defaultExchangePolicyName = defaultExchangePolicyName;
	}

	public String getDefaultOdbPolicyName() {
		return defaultOdbPolicyName;
	}

	public void setDefaultOdbPolicyName(String defaultOdbPolicyName) {
		this.defaultOdbPolicyName = defaultOdbPolicyName;
	}

	public boolean isExAutoMigrationEnabled() {
		return exAutoMigrationEnabled;
	}

	public void setExAutoMigrationEnabled(boolean exAutoMigrationEnabled) {
		this.exAutoMigrationEnabled = exAutoMigrationEnabled;
	}

	public boolean isOdbAutoMigrationEnabled() {
		return odbAutoMigrationEnabled;
	}

	public void setOdbAutoMigrationEnabled(boolean odbAutoMigrationEnabled) {
		this.odbAutoMigrationEnabled = odbAutoMigrationEnabled;
	}
}
