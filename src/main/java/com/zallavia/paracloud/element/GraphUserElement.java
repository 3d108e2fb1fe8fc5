package com.zallavia.paracloud.element;

public class GraphUserElement {
	private boolean defaultExchangePolicyName;
	private boolean defaultOdbPolicyName;
	private boolean exAutoMigrationEnabled;
	private boolean odbAutoMigrationEnabled;

	public boolean getDefaultExchangePolicyName() {
		return defaultExchangePolicyName;
	}

	public boolean getDefaultOdbPolicyName() {
		return defaultOdbPolicyName;
	}

	public boolean isExAutoMigrationEnabled() {
		return exAutoMigrationEnabled;
	}

	public boolean isOdbAutoMigrationEnabled() {
		return odbAutoMigrationEnabled;
	}
}
