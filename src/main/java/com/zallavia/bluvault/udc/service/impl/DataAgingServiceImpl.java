/*
 * Asks a remote gateway to delete user and device data for a cloud. The gateway URL and client
 * credentials come from the cloud's ApiGateWayProperties through EventHubManagementService. A
 * bearer token is obtained for those credentials, and the DeleteDto is posted as JSON to the
 * gateway's /delete path.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.dto.DeleteDto;
import com.zallavia.bluvault.udc.service.DataAgingService;
import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class DataAgingServiceImpl implements DataAgingService {

	@Autowired
	private EventHubManagementService eventHubManagementService;

	public void setEventHubManagementService(EventHubManagementService eventHubManagementService) {
		this.eventHubManagementService = eventHubManagementService;
	}
	
	
	  private static Logger logger = LogManager.getLogger(DataAgingServiceImpl.class);

	/**
	 * The steps run in a fixed order: load the gateway properties, get a token for the client id,
	 * secret, scope and tenant, write the cloud id onto the DTO, serialize it with Jackson, then
	 * POST it with the token as bearer authentication.
	 */
	@Override
	public void deleteDetailsFromUserAndDevice(int cloudId, DeleteDto deleteDto) {

		try {

			AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
			CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
			ApiGateWayProperties apiGateWayProperties = eventHubManagementService.getApiGateWayProperties(cloudId);
			String clientId = apiGateWayProperties.getClientId();
			String clientSecret = apiGateWayProperties.getClientSecret();
			String scope = apiGateWayProperties.getScope();
			String tenantId = apiGateWayProperties.getTenantId();
			String baseUrl = apiGateWayProperties.getGateWayUrl();

			String token = cachedTokenGenerator.getToken(clientId, clientSecret, scope, tenantId);
			RestTemplate restTemplate = new RestTemplate();

			// Writes the cloud id onto the caller's DTO, so the request always names the cloud
			// passed here, whatever the DTO held before.
			deleteDto.setCloudId(cloudId);
			ObjectMapper mapper = new ObjectMapper();
			String requestPayload = mapper.writeValueAsString(deleteDto);
			logger.debug("requestPayload-->{}", requestPayload);
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.setBearerAuth(token);
			HttpEntity<String> request = new HttpEntity<>(requestPayload, headers);
			logger.debug("unified-->{}",baseUrl);
			// The response is read as Void, so nothing from the gateway's reply is used or
			// returned.
			restTemplate.postForEntity(baseUrl + "/delete", request, Void.class);
		} catch (Exception e) {
			logger.error("Delete request to gateway failed for cloud {}", cloudId, e);
			throw new IllegalStateException("Delete request to gateway failed for cloud " + cloudId, e);
			
		}

	}

}
