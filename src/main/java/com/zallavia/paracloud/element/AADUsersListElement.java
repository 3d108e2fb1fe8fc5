package com.zallavia.paracloud.element;

import java.util.List;

/**
 * List of Azure AD users sent by the portal.
 */
public class AADUsersListElement {
	private List<AADUserElement> aadUsersList;

	public List<AADUserElement> getAadUsersList() {
		return aadUsersList;
	}

	public void setAadUsersList(List<AADUserElement> aadUsersList) {
		this.aadUsersList = aadUsersList;
	}
}
