package com.zallavia.paracloud.element;

public class BSPrivacyGatewayElement {
	private String name;
	private String type;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}
}
