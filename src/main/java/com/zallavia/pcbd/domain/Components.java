/*
 * Stores a component's identifier and name as a MongoDB-mapped document, with plain setters that
 * accept any value, null included.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Settings record of one named component of a cloud.
 */
@Document
public class Components {
	/**
	 * Spring Data maps this as an ordinary field rather than the document's _id, because it is not
	 * named id.
	 */
	private String componentId;
	private String componentName;

	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
}
