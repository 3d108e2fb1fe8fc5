package com.zallavia.pcbd.dao;

/**
 * One branding item of a cloud's portal.
 */
public class PortalBrandingItem {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
