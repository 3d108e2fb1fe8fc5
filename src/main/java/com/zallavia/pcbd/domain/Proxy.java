package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * HTTP proxy used for outgoing calls of a cloud.
 */
@Document
public class Proxy {
	private String host;
	private String password;
	private String port;
	private String userName;

	public String getHost() {
		return host;
	}

	public String getPassword() {
		return password;
	}

	public String getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}
}
