package com.zallavia.paracloud.element;

public class NetworkThrottlingElement {
	private String endTime;

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
