package com.zallavia.paracloud.element;

/**
 * A SharePoint site and its policy.
 */
public class SiteElement {
	private String policyName;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
}
