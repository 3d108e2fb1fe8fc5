/*
 * Resolves a hostname to a public IP address string for one cloud.
 */
package com.zallavia.bluvault.udc.service;

public interface DNSResolverService {
	String getPublicIp(String hostname, int cloudId);

}
