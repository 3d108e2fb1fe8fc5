/*
 * Gathers a cloud's identity provider settings into one mutable bean in which every field has a
 * getter and setter. Field names are the stored keys, so renaming a field stops existing documents
 * from loading that value. Lists are passed in and out by reference without copying, so a caller
 * editing a returned list changes this object.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import com.zallavia.paracloud.element.GroupMapping;

/**
 * Identity provider configuration of a cloud (Azure AD, Okta, OneLogin, Google): credentials,
 * login mode, default policies and group mappings.
 */
@Document
public class IdentityProviderSettings {
	private String adminMail;
	private String apiToken;
	/**
	 * clientId, clientIdForLogin and groupClientId are separate fields set independently, so
	 * changing one leaves the others as they were.
	 */
	private String clientId;
	private String clientIdForLogin;
	/**
	 * Default policies for each backup kind are held by name only, not by reference, so a renamed
	 * or removed policy is not tracked here; unset names stay null.
	 */
	private String defaultBkpPolicyName;
	private String defaultExchangePolicyName;
	private String defaultGdrivePolicyName;
	private String defaultGmailPolicyName;
	private String defaultOdbPolicyName;
	private String defaultSyncPolicyName;
	private String endpointRedirectURI;
	private String groupClientId;
	private String groupClientSecret;
	/**
	 * GroupMapping entries are stored inline as a list. A null list and an empty list are
	 * different stored states, and readers must handle both.
	 */
	private List<GroupMapping> groupMapping;
	@Id
	private ObjectId id;
	/**
	 * loginMode is a free String, and nothing here limits which values it takes.
	 */
	private String loginMode;
	private String portalRedirectURI;
	private String secretKey;
	/**
	 * tenants holds a list of tenant ids while tenentId holds a single one. The two are set
	 * separately, and nothing here keeps the single value inside the list.
	 */
	private List<String> tenants;
	private String tenentId;
	/**
	 * Primitive boolean, so a stored document without the key loads as false.
	 */
	private boolean manyToManyMappingEnabled;
	/**
	 * Declared last, yet handled like the other default policy names above; only the key name
	 * matters for storage, not the order of fields.
	 */
	private String defaultSharepointPolicyName;

	public String getAdminMail() {
		return adminMail;
	}

	public void setAdminMail(String adminMail) {
		this.adminMail = adminMail;
	}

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

	public String getClientIdForLogin() {
		return clientIdForLogin;
	}

	public void setClientIdForLogin(String clientIdForLogin) {
		this.clientIdForLogin = clientIdForLogin;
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

	public String getGroupClientId() {
		return groupClientId;
	}

	public void setGroupClientId(String groupClientId) {
		this.groupClientId = groupClientId;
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

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getLoginMode() {
		return loginMode;
	}

	public void setLoginMode(String loginMode) {
		this.loginMode = loginMode;
	}

	public String getPortalRedirectURI() {
		return portalRedirectURI;
	}

	public void setPortalRedirectURI(String portalRedirectURI) {
		this.portalRedirectURI = portalRedirectURI;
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

	public String getDefaultSharepointPolicyName() {
		return defaultSharepointPolicyName;
	}

	public void setDefaultSharepointPolicyName(String defaultSharepointPolicyName) {
		this.defaultSharepointPolicyName = defaultSharepointPolicyName;
	}
}
