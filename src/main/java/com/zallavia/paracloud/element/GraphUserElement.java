/*
 * Holds two default policy names and two on/off flags as a plain bean with no logic; the flags
 * default to false and the names to null, so an unset element reports both flags off and no
 * default policy names.
 */
package com.zallavia.paracloud.element;

/**
 * Microsoft Graph user settings of a cloud: default policies and auto-migration flags.
 */
public class GraphUserElement {
	private String defaultExchangePolicyName;
	private String defaultOdbPolicyName;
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

	/**
	 * The is-prefixed getters give bean-based mappers the property names exAutoMigrationEnabled
	 * and odbAutoMigrationEnabled.
	 */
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
