/*
 * Three read-only strings describing a gateway; no setters exist, so only the MongoDB mapping
 * fills them.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Privacy gateway available to policies.
 */
@Document
public class PrivacyGateway {
	private String gatewayName;
	private String productType;
	private String type;

	public String getGatewayName() {
		return gatewayName;
	}

	public String getProductType() {
		return productType;
	}

	public String getType() {
		return type;
	}
}
