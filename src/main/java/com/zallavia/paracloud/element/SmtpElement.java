package com.zallavia.paracloud.element;

public class SmtpElement {
	private String fromEmail;
	private String smtpAuth;

	public String getFromEmail() {
		return fromEmail;
	}

	public String getSmtpAuth() {
		return smtpAuth;
	}

	public void setSmtpAuth(String smtpAuth) {
		this.smtpAuth = smtpAuth;
	}
}
