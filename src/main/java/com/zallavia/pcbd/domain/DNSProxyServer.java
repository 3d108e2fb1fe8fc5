package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * DNS server used to resolve host names for a cloud.
 */
@Document
public class DNSProxyServer {
	private String publicIp;

	public String getPublicIp() {
		return publicIp;
	}
}
