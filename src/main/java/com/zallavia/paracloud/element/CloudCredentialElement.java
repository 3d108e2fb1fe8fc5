package com.zallavia.paracloud.element;

public class CloudCredentialElement {
	private String cloudName;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}
}
