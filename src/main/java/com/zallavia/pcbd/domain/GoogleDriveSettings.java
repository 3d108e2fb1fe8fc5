/*
 * Getter-only credential pair, filled solely when the mapping layer loads a stored document.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Google application credentials of a cloud.
 */
@Document
public class GoogleDriveSettings {
	private String clientId;
	private String clientSecretKey;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}
}
