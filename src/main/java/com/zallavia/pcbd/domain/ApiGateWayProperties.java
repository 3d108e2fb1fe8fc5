package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Client credentials and base URL of the API gateway that commands backups, restores and
 * downloads.
 */
@Document
public class ApiGateWayProperties {
	private String clientId;
	private String clientSecret;
	private String gateWayUrl;
	private String scope;
	private String tenantId;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getGateWayUrl() {
		return gateWayUrl;
	}

	public String getScope() {
		return scope;
	}

	public String getTenantId() {
		return tenantId;
	}
}
