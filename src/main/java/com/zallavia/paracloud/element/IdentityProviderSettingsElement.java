/*
 * Carries a cloud's identity provider configuration as one mutable bean: login and group client
 * credentials, tenant identifiers, redirect addresses, default policy names per product and the
 * group-to-policy mappings. Setters store values as given and getters return them unchanged, with
 * no validation or cross-field rules. Strings read as null and the two flags as false until set.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * Identity provider settings of a cloud as sent by and returned to the portal.
 */
public class IdentityProviderSettingsElement {
	private String apiToken;
	/**
	 * One of three client ids held side by side, with clientIdForLogin and groupClientId further
	 * down; the class does not derive one from another, so each must be set on its own.
	 */
	private String clientId;
	/**
	 * One default policy name per product follows; each is independent text, and nothing here
	 * checks that a named policy exists.
	 */
	private String defaultBkpPolicyName;
	private String defaultExchangePolicyName;
	private String defaultGdrivePolicyName;
	private String defaultGmailPolicyName;
	private String defaultOdbPolicyName;
	private String defaultSharepointPolicyName;
	private String defaultSyncPolicyName;
	/**
	 * Two redirect addresses are kept, this one and portalRedirectURI; nothing here checks that
	 * either is a well-formed URI.
	 */
	private String endpointRedirectURI;
	private String groupClientSecret;
	/**
	 * Stored by reference, so edits to the caller's list show through the getter; nothing here
	 * enforces one mapping per group, whatever manyToManyMappingEnabled is set to.
	 */
	private List<GroupMapping> groupMapping;
	private String id;
	private String loginMode;
	private String secretKey;
	/**
	 * A list of tenants kept alongside the single tenentId; the class does not require the id to
	 * be in the list.
	 */
	private List<String> tenants;
	/**
	 * Accessor names follow the field as spelled, so bean-based mappers see the property as
	 * tenentId; renaming the accessors changes that key.
	 */
	private String tenentId;
	private boolean manyToManyMappingEnabled;
	/**
	 * Defaults to false when never set, the same as manyToManyMappingEnabled.
	 */
	private boolean authRequired;
	/**
	 * The underscore carries into the accessors, so bean-based mappers use the property name
	 * user_principal.
	 */
	private String user_principal;
	private String adminMail;
	private String clientIdForLogin;
	private String groupClientId;
	private String portalRedirectURI;

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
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

	public void setEndpointRedirectURI(String endpointRedirectURI) {
		this.endpointRedirectURI = endpointRedirectURI;
	}

	public String getGroupClientSecret() {
		return groupClientSecret;
	}

	public void setGroupClientSecret(String groupClientSecret) {
		this.groupClientSecret = groupClientSecret;
	}

	public List<GroupMapping> getGroupMapping() {
		return groupMapping;
	}

	public void setGroupMapping(List<GroupMapping> groupMapping) {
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

	public void setLoginMode(String loginMode) {
		this.loginMode = loginMode;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public List<String> getTenants() {
		return tenants;
	}

	public void setTenants(List<String> tenants) {
		this.tenants = tenants;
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

	public void setManyToManyMappingEnabled(boolean manyToManyMappingEnabled) {
		this.manyToManyMappingEnabled = manyToManyMappingEnabled;
	}

	public boolean isAuthRequired() {
		return authRequired;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public String getUser_principal() {
		return user_principal;
	}

	public void setUser_principal(String user_principal) {
		this.user_principal = user_principal;
	}

	public String getAdminMail() {
		return adminMail;
	}

	public void setAdminMail(String adminMail) {
		this.adminMail = adminMail;
	}

	public String getClientIdForLogin() {
		return clientIdForLogin;
	}

	public void setClientIdForLogin(String clientIdForLogin) {
		this.clientIdForLogin = clientIdForLogin;
	}

	public String getGroupClientId() {
		return groupClientId;
	}

	public void setGroupClientId(String groupClientId) {
		this.groupClientId = groupClientId;
	}

	public String getPortalRedirectURI() {
		return portalRedirectURI;
	}

	public void setPortalRedirectURI(String portalRedirectURI) {
		this.portalRedirectURI = portalRedirectURI;
	}
}
