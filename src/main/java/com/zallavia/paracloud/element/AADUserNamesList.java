package com.zallavia.paracloud.element;

import java.util.List;

/**
 * List of Azure AD user names sent by the portal.
 */
public class AADUserNamesList {
	private List<String> aadUserNames;

	public List<String> getAadUserNames() {
		return aadUserNames;
	}

	public void setAadUserNames(List<String> aadUserNames) {
		this.aadUserNames = aadUserNames;
	}
}
