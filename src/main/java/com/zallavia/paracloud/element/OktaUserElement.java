package com.zallavia.paracloud.element;

public class OktaUserElement {
	private String mail;

	public String getMail() {
		return mail;
	}
}
