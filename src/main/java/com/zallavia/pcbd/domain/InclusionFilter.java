/*
 * Read-only pair of names for a policy's extension filter; Spring Data MongoDB fills both fields
 * on load, and nothing here changes them.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * File extension filter of a policy.
 */
@Document
public class InclusionFilter {
	private String extensionName;
	private String filterName;

	public String getExtensionName() {
		return extensionName;
	}

	public String getFilterName() {
		return filterName;
	}
}
