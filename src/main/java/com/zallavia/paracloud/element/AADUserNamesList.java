package com.zallavia.paracloud.element;

public class AADUserNamesList {
	private Iterable<String> aadUserNames;

	public Iterable<String> getAadUserNames() {
		return aadUserNames;
	}
}
