/*
 * Groups the values needed to reach one user's cloud storage account: storage type and cloud name,
 * client id and secret, redirect URI, access, refresh and authentication tokens, account and user
 * identity, and a SharePoint URL. Each field is a string with one plain getter and setter. Nothing
 * is checked, derived or refreshed here, so every token stays as set until a caller replaces it.
 */
package com.zallavia.paracloud.element;

/**
 * Cloud storage authorization tokens of a user.
 */
public class PciAuthorizationTokenElement {
	private String clientId;
	/**
	 * A string rather than an enum, so any storage type text is accepted.
	 */
	private String cloudStorageType;
	/**
	 * Access and refresh tokens are separate fields; setting one never changes the other.
	 */
	private String accessToken;
	private String accountId;
	/**
	 * A third token field, kept apart from the access and refresh tokens and not linked to them
	 * here.
	 */
	private String authenticationToken;
	private String clientSecret;
	private String cloudName;
	private String emailId;
	private String redirectUri;
	private String refreshToken;
	/**
	 * Only a string; this class neither builds nor checks the URL.
	 */
	private String sharePointUrl;
	private String userName;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(String cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
	}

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
