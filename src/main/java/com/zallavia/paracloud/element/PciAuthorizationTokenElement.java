package com.zallavia.paracloud.element;

public class PciAuthorizationTokenElement {
	private String clientId;
	private String cloudStorageType;
	private String accessToken;
	private String accountId;
	private String authenticationToken;
	private String clientSecret;
	private String cloudName;
	private String emailId;
	private String redirectUri;
	private String refreshToken;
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

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
