package com.zallavia.paracloud.element;

import java.util.ArrayList;

public class BSPrivacyGatewayMappingElement {
	private ArrayList<BSPrivacyGatewayElement> bsPrivacyGatewayElementsList;
	private String gatewayNwThrottlingName;

	public ArrayList<BSPrivacyGatewayElement> getBsPrivacyGatewayElementsList() {
		return bsPrivacyGatewayElementsList;
	}

	public void setBsPrivacyGatewayElementsList(ArrayList<BSPrivacyGatewayElement> bsPrivacyGatewayElementsList) {
		this.bsPrivacyGatewayElementsList = bsPrivacyGatewayElementsList;
	}

	public void setGatewayNwThrottlingName(String gatewayNwThrottlingName) {
		this.gatewayNwThrottlingName = gatewayNwThrottlingName;
	}
}
