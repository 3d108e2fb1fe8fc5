package com.zallavia.paracloud.element;

public class GroupDeltaUserItemTO {
	private String id;
	private boolean removed;

	public String getId() {
		return id;
	}

	public boolean isRemoved() {
		return removed;
	}
}
