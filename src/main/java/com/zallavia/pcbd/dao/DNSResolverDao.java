package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.DNSProxyServer;

/**
 * The DNS servers a cloud resolves host names with, kept in the cloud's own database.
 */
@Repository("dnsResolverDao")
public class DNSResolverDao extends BaseDao {

	public List<DNSProxyServer> getPublicIp(int cloudId) {
		return cloud(cloudId).findAll(DNSProxyServer.class);
	}
}
