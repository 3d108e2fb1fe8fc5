package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user read from Okta or OneLogin: a user profile, or the OpenID Connect user info (email, sub).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OktaUserElement {
	@JsonAlias("email")
	private String mail;
	@JsonAlias("sub")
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
