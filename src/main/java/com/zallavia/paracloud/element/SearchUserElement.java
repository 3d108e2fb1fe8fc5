package com.zallavia.paracloud.element;

import java.util.List;

public class SearchUserElement {
	private List<String> deviceNameList;
	private String shareEnabled;

	public void setDeviceNameList(List<String> deviceNameList) {
		this.deviceNameList = deviceNameList;
	}

	public void setShareEnabled(String shareEnabled) {
		this.shareEnabled = shareEnabled;
	}
}
