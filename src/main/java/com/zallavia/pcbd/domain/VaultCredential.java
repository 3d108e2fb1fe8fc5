/*
 * Holds a vault URL with the tenant, client id and client secret used to authenticate to it. It
 * has only getters, so instances are filled by Spring Data when loaded rather than built in Java
 * code.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Key Vault URL and client credentials.
 */
@Document
public class VaultCredential {
	private String clientId;
	private String clientSecret;
	private String tenantId;
	private String vaultUrl;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getVaultUrl() {
		return vaultUrl;
	}
}
