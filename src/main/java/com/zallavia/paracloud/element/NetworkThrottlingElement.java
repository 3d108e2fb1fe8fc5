package com.zallavia.paracloud.element;

/**
 * A network throttling window of a policy.
 */
public class NetworkThrottlingElement {
	private String endTime;

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
