/*
 * Read-only holder of an app registration's client id, secret key and tenant id; with no setters,
 * only the MongoDB mapping fills them.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Microsoft application registration of a cloud.
 */
@Document
public class MSAppSetting {
	private String clientId;
	private String clientSecretKey;
	private String tenantId;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public String getTenantId() {
		return tenantId;
	}
}
