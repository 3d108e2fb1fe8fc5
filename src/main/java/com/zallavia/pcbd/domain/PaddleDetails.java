/*
 * Two read-only strings, filled only by the MongoDB mapping because the class has no setters.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Billing service URL and API key.
 */
@Document
public class PaddleDetails {
	private String paddleApiKey;
	private String paddleUrl;

	public String getPaddleApiKey() {
		return paddleApiKey;
	}

	public String getPaddleUrl() {
		return paddleUrl;
	}
}
