package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Current released version of a product.
 */
@Document
public class Release {
	private String productVersion;
	private boolean current;

	public String getProductVersion() {
		return productVersion;
	}
}
