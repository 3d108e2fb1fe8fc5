/*
 * Makes three outbound calls through the injected RestTemplate, each authenticated with a bearer
 * token supplied by the caller. Two are DELETE requests that clear a cloud's config registry entry
 * on different remote services and return the response body. The third POSTs storage credentials
 * and returns nothing. The clear methods wrap every failure, including their own non-2xx check, in
 * a RuntimeException. The credential call turns failures into ResponseStatusException, carrying
 * either the remote status or 500.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.ExternalAPIService;
import com.zallavia.paracloud.element.CloudCredentialElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class ExternalAPIServiceImpl implements ExternalAPIService {

	Logger logger = LoggerFactory.getLogger(ExternalAPIServiceImpl.class);

	/**
	 * Injected by Spring. A non-2xx reply reaches the status checks below only if this template's
	 * error handler returns it instead of throwing.
	 */
	@Autowired
	RestTemplate restTemplate;

	@Override
	public String clearCloudConfigQuartz(String baseUrl, String cloudName, String token, int cloudId) {
		logger.debug("Inside clear-map  " + baseUrl);
		logger.debug("deleting map with key : " + cloudName + "in dispatcher");

		try {
			// Setup headers
			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(token);

			HttpEntity<Void> entity = new HttpEntity<>(headers);

			// Construct final URL using fromHttpUrl + queryParam
			String url = UriComponentsBuilder
					.fromHttpUrl(baseUrl + "/schedulejob/clear-cloud-config-registry-map-in-dispatcher")
					.queryParam("cloudName", cloudName).queryParam("cloudId", cloudId).toUriString();

			// Example: a baseUrl ending in /api, cloudName acme and cloudId 7 give
			// .../api/schedulejob/clear-cloud-config-registry-map-in-dispatcher?cloudName=acme&cloudId=7.
			// A baseUrl that is not an http or https URL makes fromHttpUrl throw, and the catch
			// wraps that error.
			logger.debug(url);

			ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, entity, String.class);

			logger.debug("Received Response: {}", response);
			// The RuntimeException thrown here is caught by the catch below and rewrapped, so
			// callers see the generic message with this status text only in the cause.
			if (!response.getStatusCode().is2xxSuccessful()) {
				logger.warn("External API delete call failed. Status: {}", response.getStatusCode());
				throw new RuntimeException(
						"Failed to call external delete service. Status: " + response.getStatusCode());
			}

			logger.info("External API delete call successful. Status: {}", response.getStatusCode());

			return response.getBody();
		} catch (Exception e) {
			// Every failure, from URL building through transport to the status check, leaves as a
			// RuntimeException with the original as its cause; nothing is returned on failure.
			logger.error("Exception occurred while calling external delete API: ", e);
			throw new RuntimeException("Exception calling external delete service", e);
		}
	}

	@Override
	public String clearCloudConfigUPS(String baseUrl, String cloudName, String token) {
		logger.debug("Inside delete scheduler call " + baseUrl);
		logger.debug("deleting map with key : " + cloudName + "in UNI");

		try {
			// Add Bearer Token into headers
			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(token);

			HttpEntity<Void> entity = new HttpEntity<>(headers);

			// Construct final URL using fromHttpUrl + queryParam
			String url = UriComponentsBuilder.fromHttpUrl(baseUrl + "/clear-cloud-config-registry-map-in-UNI")
					.queryParam("cloudName", cloudName).toUriString();

			// Unlike the dispatcher call, the path has no /schedulejob prefix and only cloudName
			// is sent, so cloudName acme gives
			// .../clear-cloud-config-registry-map-in-UNI?cloudName=acme.
			logger.debug(url);
			logger.debug("Sending DELETE request to external API...");

			ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, entity, String.class);

			logger.debug("Received Response: {}", response);
			// The same rewrapping as in the dispatcher call applies: this exception is caught
			// below and wrapped again.
			if (!response.getStatusCode().is2xxSuccessful()) {
				logger.warn("External API delete call failed. Status: {}", response.getStatusCode());
				throw new RuntimeException(
						"Failed to call external delete service. Status: " + response.getStatusCode());
			}

			logger.info("External API delete call successful. Status: {}", response.getStatusCode());
			return response.getBody();
		} catch (Exception e) {
			logger.error("Exception occurred while calling external delete API: ", e);
			throw new RuntimeException("Exception calling external delete service", e);
		}
	}

	@Override
	public void callStorageCredential(String token, String baseUrl, CloudCredentialElement requestDto,
			String cloudName) {

		logger.info("Inside storage credential API call {}", baseUrl);
		try {	
			// Sets cloudName on the caller's DTO before anything else, so the passed object is
			// changed even if the call later fails.
			requestDto.setCloudName(cloudName);
			
			String url = UriComponentsBuilder.fromHttpUrl(baseUrl + "/destinationstorageconnectivity").toUriString();
			logger.info("Full URL: {}", url);
			logger.debug("Request Body: {}", requestDto);

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.setBearerAuth(token);

			HttpEntity<CloudCredentialElement> entity = new HttpEntity<>(requestDto, headers);
			logger.info("Sending POST request to external API..." + url);

			ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

			logger.info("Received Response: {}", response);

			// Only exactly 200 counts as success, so a 201 or 204 reply throws here. That
			// RuntimeException matches neither earlier catch and surfaces as a 500
			// ResponseStatusException with the unexpected-error message.
			if (response.getStatusCode() != HttpStatus.OK) {
				throw new RuntimeException(
						"Status: " + response.getStatusCode() + " Body: " + response.getBody());
			}

			logger.info("Storage credential API call successful. Status: {}", response.getStatusCode());

		} catch (HttpStatusCodeException ex) {
			ex.printStackTrace();
			logger.error("API returned error", ex);
			logger.error("Status: {}", ex.getStatusCode());
			logger.error("Response Body: {}", ex.getResponseBodyAsString());

			// Forwards the remote status and body, so a 400 from the storage endpoint reaches the
			// caller as a 400 with that body as its reason.
			throw new ResponseStatusException(ex.getStatusCode(), ex.getResponseBodyAsString(), ex);

		} catch (RestClientException ex) {
			ex.printStackTrace();
			logger.error("RestTemplate communication error", ex);

			// Other RestTemplate failures, such as refused connections or unreadable responses,
			// become 500.
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
					"Internal Client Error - Unable to call storage credential API", ex);

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("Unexpected exception occurred", ex);

			// Catches everything else, including the status check above and URL-building errors.
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
					"Unexpected error occurred while calling storage credential API", ex);
		}
	}

	


}
