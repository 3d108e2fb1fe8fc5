/*
 * Holds a local and a public address as plain strings. No format check is done, so any string or
 * null is kept exactly as given.
 */
package com.zallavia.paracloud.element;

/**
 * Addresses of the machine a cloud runs on.
 */
public class CloudAndHostMachineDataElement {
	private String cloudLocalIP;
	private String cloudPublicIP;

	public String getCloudLocalIP() {
		return cloudLocalIP;
	}

	public void setCloudLocalIP(String cloudLocalIP) {
		this.cloudLocalIP = cloudLocalIP;
	}

	public String getCloudPublicIP() {
		return cloudPublicIP;
	}

	public void setCloudPublicIP(String cloudPublicIP) {
		this.cloudPublicIP = cloudPublicIP;
	}
}
