package com.zallavia.pcbd.domain;

/**
 * Bandwidth limit window of a policy.
 */
public class NetworkThrottling {
	private String endTime;

	public String getEndTime() {
		return endTime;
	}
}
