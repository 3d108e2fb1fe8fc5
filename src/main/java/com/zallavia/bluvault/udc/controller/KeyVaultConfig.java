/*
 * Builds Key Vault SecretClient beans from a vault credential stored through CloudDao. Each of the
 * three lazy bean methods reads the credential when first needed and turns tenant id, client id
 * and client secret into a client-secret token credential. It then binds that credential to the
 * stored vault URL. The methods differ only in bean name, so callers pick a client by that name.
 * When no credential is stored, the bean method returns null instead of a client.
 */
package com.zallavia.bluvault.udc.controller;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.VaultCredential;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class KeyVaultConfig {
	
	private static Logger logger = LogManager.getLogger(KeyVaultConfig.class);
	 
	 @Autowired
	 private CloudDao cloudDao;

	public CloudDao getCloudDao() {
		return cloudDao;
	}

	/**
	 * Replacing the DAO only affects bean methods that have not yet run, since each lazy bean is
	 * built on first use.
	 */
	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}
	
	@Bean
    @Lazy
	public SecretClient secretClient() {
		VaultCredential vc=cloudDao.getVaultCredential();
		if(vc!=null) {
		TokenCredential cred = new ClientSecretCredentialBuilder()
				.tenantId(vc.getTenantId()).clientId(vc.getClientId())
				.clientSecret(vc.getClientSecret()).build();
		
		SecretClientBuilder secretClientBuilder = new SecretClientBuilder();
		return secretClientBuilder.vaultUrl(vc.getVaultUrl()).credential(cred).buildClient();
		}
		// Reached when CloudDao finds no credential; the result is null rather than an exception.
		return null;
	}
	
	@Bean
    @Lazy
	public SecretClient secretClientForSyncUploadToBlob() {
		VaultCredential vc=cloudDao.getVaultCredential();
		if(vc!=null) {
		TokenCredential cred = new ClientSecretCredentialBuilder()
				.tenantId(vc.getTenantId()).clientId(vc.getClientId())
				.clientSecret(vc.getClientSecret()).build();
		
		SecretClientBuilder secretClientBuilder = new SecretClientBuilder();
		return secretClientBuilder.vaultUrl(vc.getVaultUrl()).credential(cred).buildClient();
		}
		return null;
	}
	
	@Bean
    @Lazy
	public SecretClient secretClientForReportsUploadToBlob() {
		VaultCredential vc=cloudDao.getVaultCredential();
		if(vc!=null) {
		TokenCredential cred = new ClientSecretCredentialBuilder()
				.tenantId(vc.getTenantId()).clientId(vc.getClientId())
				.clientSecret(vc.getClientSecret()).build();
		
		SecretClientBuilder secretClientBuilder = new SecretClientBuilder();
		return secretClientBuilder.vaultUrl(vc.getVaultUrl()).credential(cred).buildClient();
		}
		return null;
	}

}
