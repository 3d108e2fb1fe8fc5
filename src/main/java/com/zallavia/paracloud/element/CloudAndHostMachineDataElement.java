package com.zallavia.paracloud.element;

public class CloudAndHostMachineDataElement {
	private String cloudLocalIP;
	private String cloudPublicIP;

	public void setCloudLocalIP(String cloudLocalIP) {
		this.cloudLocalIP = cloudLocalIP;
	}

	public void setCloudPublicIP(String cloudPublicIP) {
		this.cloudPublicIP = cloudPublicIP;
	}
}
