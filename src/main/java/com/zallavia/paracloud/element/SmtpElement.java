package com.zallavia.paracloud.element;

/**
 * SMTP settings of a cloud as sent by the portal.
 */
public class SmtpElement {
	private String fromEmail;
	private boolean smtpAuth;
	private String smtpHost;
	private int smtpPort;
	private String smtpUserName;
	private String smtpPassword;

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public boolean getSmtpAuth() {
		return smtpAuth;
	}

	public void setSmtpAuth(boolean smtpAuth) {
		this.smtpAuth = smtpAuth;
	}

	/** Host name of the SMTP server. */
	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	/** Port of the SMTP server (465: SMTP over TLS). */
	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	/** Account the mail is sent with when smtpAuth is on. */
	public String getSmtpUserName() {
		return smtpUserName;
	}

	public void setSmtpUserName(String smtpUserName) {
		this.smtpUserName = smtpUserName;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}
}
