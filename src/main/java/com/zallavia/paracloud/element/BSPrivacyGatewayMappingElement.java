/*
 * Pairs a list of privacy gateways with one throttling name, both null until set and stored as
 * given.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;

/**
 * The privacy gateways of a policy and the network throttling name they use.
 */
public class BSPrivacyGatewayMappingElement {
	private ArrayList<BSPrivacyGatewayElement> bsPrivacyGatewayElementsList;
	private String gatewayNwThrottlingName;

	public ArrayList<BSPrivacyGatewayElement> getBsPrivacyGatewayElementsList() {
		return bsPrivacyGatewayElementsList;
	}

	/**
	 * The setter takes an ArrayList rather than any List, so a caller holding another List type
	 * must copy it first.
	 */
	public void setBsPrivacyGatewayElementsList(ArrayList<BSPrivacyGatewayElement> bsPrivacyGatewayElementsList) {
		this.bsPrivacyGatewayElementsList = bsPrivacyGatewayElementsList;
	}

	public String getGatewayNwThrottlingName() {
		return gatewayNwThrottlingName;
	}

	public void setGatewayNwThrottlingName(String gatewayNwThrottlingName) {
		this.gatewayNwThrottlingName = gatewayNwThrottlingName;
	}
}
