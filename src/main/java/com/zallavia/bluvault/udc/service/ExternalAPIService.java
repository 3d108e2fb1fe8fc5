/*
 * Declares outbound calls, each authenticated with a bearer token, that clear a cloud's config
 * registry entry on two remote services or post storage credentials.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.CloudCredentialElement;

public interface ExternalAPIService {
	String clearCloudConfigQuartz(String baseUrl ,String cloudName,String token,int cloudId);
	String clearCloudConfigUPS(String baseUrl ,String cloudName,String token);
	void callStorageCredential(String token,String baseUrl,CloudCredentialElement requestDto,String cloudName);

}
