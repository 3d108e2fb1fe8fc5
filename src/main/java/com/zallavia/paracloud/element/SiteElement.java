package com.zallavia.paracloud.element;

public class SiteElement {
	private String policyName;

	public String getPolicyName() {
		return policyName;
	}
}
