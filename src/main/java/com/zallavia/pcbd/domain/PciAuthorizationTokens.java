/*
 * Holds one set of credentials and tokens for an external storage account, tied to a user by
 * ObjectId and to a cloud by name. It carries every field of MSGTokens plus a storage type and a
 * service-account flag. Every setter stores its argument as given and every getter returns the
 * field unchanged, so no value is validated or derived here. No @Id field is declared, so the
 * document's _id is not kept on the object.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * OAuth tokens a user gave for an external cloud storage account.
 */
@Document
public class PciAuthorizationTokens {
	/**
	 * Access and refresh tokens are plain strings replaced whole by their setters; nothing here
	 * tracks their expiry.
	 */
	private String accessToken;
	private String accountId;
	private String authenticationToken;
	private String clientId;
	private String clientSecret;
	private String cloudName;
	private CloudStorageType cloudStorageType;
	private String emailId;
	private String redirectUri;
	private String refreshToken;
	private String sharePointUrl;
	private ObjectId userId;
	/**
	 * False by default, so the flag is off unless it is set or stored as true.
	 */
	private boolean serviceAccount;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public CloudStorageType getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(CloudStorageType cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public boolean isServiceAccount() {
		return serviceAccount;
	}

	public void setServiceAccount(boolean serviceAccount) {
		this.serviceAccount = serviceAccount;
	}
}
