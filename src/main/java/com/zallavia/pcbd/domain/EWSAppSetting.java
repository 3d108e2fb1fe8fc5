/*
 * Read-only settings record: its three credential fields have getters but no setters, so they are
 * filled only from a stored document.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Exchange Web Services application registration of a cloud.
 */
@Document
public class EWSAppSetting {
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
