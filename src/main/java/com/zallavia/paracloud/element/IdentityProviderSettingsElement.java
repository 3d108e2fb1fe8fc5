package com.zallavia.paracloud.element;

public class IdentityProviderSettingsElement {
	private String apiToken;
	private String clientId;
	private String defaultBkpPolicyName;
	private String defaultExchangePolicyName;
	private String defaultGdrivePolicyName;
	private String defaultGmailPolicyName;
	private String defaultOdbPolicyName;
	private String defaultSharepointPolicyName;
	private String defaultSyncPolicyName;
	private String endpointRedirectURI;
	private String groupClientSecret;
	private Iterable<GroupMapping> groupMapping;
	private String id;
	private String loginMode;
	private String secretKey;
	private String tenants;
	private String tenentId;
	private boolean manyToManyMappingEnabled;
	private boolean authRequired;
	private String user_principal;

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public String getClientId() {
		return clientId;
	}

	public String getDefaultBkpPolicyName() {
		return defaultBkpPolicyName;
	}

	public void setDefaultBkpPolicyName(String defaultBkpPolicyName) {
		this.defaultBkpPolicyName = defaultBkpPolicyName;
	}

	public String getDefaultExchangePolicyName() {
		return defaultExchangePolicyName;
	}

	public void setDefaultExchangePolicyName(String defaultExchangePolicyName) {
		this.defaultExchangePolicyName = defaultExchangePolicyName;
	}

	public String getDefaultGdrivePolicyName() {
		return defaultGdrivePolicyName;
	}

	public void setDefaultGdrivePolicyName(String defaultGdrivePolicyName) {
		this.defaultGdrivePolicyName = defaultGdrivePolicyName;
	}

	public String getDefaultGmailPolicyName() {
		return defaultGmailPolicyName;
	}

	public void setDefaultGmailPolicyName(String defaultGmailPolicyName) {
		this.defaultGmailPolicyName = defaultGmailPolicyName;
	}

	public String getDefaultOdbPolicyName() {
		return defaultOdbPolicyName;
	}

	public void setDefaultOdbPolicyName(String defaultOdbPolicyName) {
		this.defaultOdbPolicyName = defaultOdbPolicyName;
	}

	public String getDefaultSharepointPolicyName() {
		return defaultSharepointPolicyName;
	}

	public void setDefaultSharepointPolicyName(String defaultSharepointPolicyName) {
		this.defaultSharepointPolicyName = defaultSharepointPolicyName;
	}

	public String getDefaultSyncPolicyName() {
		return defaultSyncPolicyName;
	}

	public void setDefaultSyncPolicyName(String defaultSyncPolicyName) {
		this.defaultSyncPolicyName = defaultSyncPolicyName;
	}

	public String getEndpointRedirectURI() {
		return endpointRedirectURI;
	}

	public String getGroupClientSecret() {
		return groupClientSecret;
	}

	public void setGroupClientSecret(String groupClientSecret) {
		this.groupClientSecret = groupClientSecret;
	}

	public Iterable<GroupMapping> getGroupMapping() {
		return groupMapping;
	}

	public void setGroupMapping(Iterable<GroupMapping> groupMapping) {
		this.groupMapping = groupMapping;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoginMode() {
		return loginMode;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getTenants() {
		return tenants;
	}

	public String getTenentId() {
		return tenentId;
	}

	public void setTenentId(String tenentId) {
		this.tenentId = tenentId;
	}

	public boolean isManyToManyMappingEnabled() {
		return manyToManyMappingEnabled;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public void setUser_principal(String user_principal) {
		this.user_principal = user_principal;
	}
}
