/*
 * Pairs a cloud name with an id; the two fields hold no credential value themselves.
 */
package com.zallavia.paracloud.element;

/**
 * SIEM credentials of a cloud.
 */
public class SIEMCredentialElement {
	private String cloudName;
	private String id;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
