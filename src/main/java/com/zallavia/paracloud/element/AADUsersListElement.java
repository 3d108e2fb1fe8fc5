package com.zallavia.paracloud.element;

public class AADUsersListElement {
	private Iterable<AADUserElement> aadUsersList;

	public Iterable<AADUserElement> getAadUsersList() {
		return aadUsersList;
	}
}
