/*
 * Resolves a hostname to an IPv4 address through a per-cloud DNS server using the dnsjava library.
 * The DNS server comes from the first DNSProxyServer entry stored for the cloud, or a built-in
 * default when none is set. When resolution yields nothing, the hostname itself is returned.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.DNSResolverService;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DNSResolverDao;
import com.zallavia.pcbd.domain.DNSProxyServer;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

@Service
public class DNSResolverServiceImpl implements DNSResolverService {
	private static Logger logger = LogManager.getLogger(DNSResolverServiceImpl.class);

	@Autowired
	private CloudDao cloudDao;
	
	@Autowired
	private DNSResolverDao dnsResolverDao;

	/**
	 * Returns the hostname unchanged when the lookup fails, finds no A record, or throws. For a
	 * non-null hostname the caller therefore always gets a non-null string.
	 */
	@Override
	public String getPublicIp(String hostname, int cloudId) 
	{
		String publicIp = hostname;
		try
		{
			String dnsServer = null;
			// Only the first stored entry is used. An empty list or a null first entry leaves
			// dnsServer null, which triggers the fallback below.
			List<DNSProxyServer> dnsProxyServer = dnsResolverDao.getPublicIp(cloudId);
			if(!CollectionUtils.isEmpty(dnsProxyServer) && dnsProxyServer.get(0) != null)
				dnsServer = dnsProxyServer.get(0).getPublicIp();
			
			// fall back to the default DNS server when none is configured
			if(StringUtils.isEmpty(dnsServer))
				dnsServer="203.0.113.10";
			
			SimpleResolver resolver = new SimpleResolver(dnsServer);
	        Lookup lookup = new Lookup(hostname, Type.A);
	        lookup.setResolver(resolver);
	        org.xbill.DNS.Record[] records = lookup.run();

	        // Records are read only on SUCCESS. Any other result is logged with the lookup's error
	        // text, and the hostname is kept.
	        if (lookup.getResult() == Lookup.SUCCESSFUL) 
	        {
	            // When several A records come back, each one overwrites publicIp, so the last one
	            // in the answer is returned.
	            for (org.xbill.DNS.Record record : records) 
	            {
	                if (record instanceof ARecord) 
	                {
	                    ARecord aRecord = (ARecord) record;
	                    publicIp = aRecord.getAddress().getHostAddress();
	                    logger.debug("IP Address: " + publicIp);
	                }
	            }
	        } 
	        else 
	        {
	            logger.error("Lookup failed: " + lookup.getErrorString());
	        }
		}
		catch(Exception e)
		{
			logger.error("Exception in getting the public ip",e);
			e.printStackTrace();
		}
		return publicIp;
	}
	public void setDnsResolverDao(DNSResolverDao dnsResolverDao) {
		this.dnsResolverDao = dnsResolverDao;
	}
}
