/*
 * Keeps portal settings as one map from property name to untyped value; the getter returns that
 * map itself, so callers cast each value and their edits change this object.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Portal settings of a cloud, keyed by property name.
 */
@Document
public class PortalProperties {
	private Map<String,Object> componentsProperties;

	public Map<String,Object> getComponentsProperties() {
		return componentsProperties;
	}

	public void setComponentsProperties(Map<String,Object> componentsProperties) {
		this.componentsProperties = componentsProperties;
	}
}
