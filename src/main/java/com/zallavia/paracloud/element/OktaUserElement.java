package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user read from Okta or OneLogin.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OktaUserElement {
	private String mail;
	private String id;

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
