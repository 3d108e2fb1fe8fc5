package com.zallavia.paracloud.element;

public class SIEMCredentialElement {
	private String cloudName;
	private String id;

	public String getCloudName() {
		return cloudName;
	}

	public void setId(String id) {
		this.id = id;
	}
}
