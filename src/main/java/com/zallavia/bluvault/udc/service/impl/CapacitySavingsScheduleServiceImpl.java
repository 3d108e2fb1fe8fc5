/*
 * Posts capacity-savings schedule and initiate requests to an API gateway, then copies the chosen
 * products' schedule flags into the cloud's stored properties. Both public methods follow the same
 * path. Each looks up gateway properties for the cloud id, gets a bearer token, POSTs a JSON map
 * built from its arguments, and then loads, updates and saves CloudProperties. Failures inside the
 * try are not thrown to the caller. They come back as a CapacitySavingsResponseDTO holding an HTTP
 * status and message, so callers must check the DTO rather than catch exceptions.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.dto.CapacitySavingsResponseDTO;
import com.zallavia.bluvault.udc.service.CapacitySavingsScheduleService;
import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigConstant;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class CapacitySavingsScheduleServiceImpl implements CapacitySavingsScheduleService {

	private static final Logger logger = LogManager.getLogger(CapacitySavingsScheduleServiceImpl.class);

	@Autowired
	private EventHubManagementService eventHubManagementService;
	
	@Autowired
	private CloudDao cloudDao;

	private static final String CAPACITY_JOB_INITIATE_ENDPOINT = "/capacitysavingsjob/initiate";

	private static final String CAPACITY_JOB_SCHEDULE = "/capacitysavingsjob/schedule";

	@Override
	public CapacitySavingsResponseDTO scheduleCapacitySavingsJob(int cloudId,Boolean resumeSchedule,String cloudName,List<String> productType) {
		// The gateway URL and the token credentials both come from these per-cloud properties.
		// This lookup and the URL build on the next line sit outside the try, so their exceptions
		// reach the caller directly instead of becoming a 500 DTO.
		ApiGateWayProperties props = eventHubManagementService.getApiGateWayProperties(cloudId);
		// Plain string concatenation, so a gateway URL ending in /api becomes
		// .../api/capacitysavingsjob/schedule; a trailing slash on the gateway URL would give a
		// double slash.
		String endpointUrl = props.getGateWayUrl() + CAPACITY_JOB_SCHEDULE;
		logger.info("Calling CAPACITYJOB_SCHEDULE toggle for: URL={} cloudId={} cloudName={} productType={} schduleEnabled={}", endpointUrl, cloudId, cloudName, productType,resumeSchedule);

		 CapacitySavingsResponseDTO resp = new CapacitySavingsResponseDTO();

		try {
			String token = getBearerToken(props);
			logger.debug("Generated token for cloudId {}", cloudId);

			// The map is serialized to JSON by the RestTemplate's converters, so productType goes
			// out as a JSON array under products.
			Map<String, Object> body = new HashMap<>();
			body.put("cloudName", cloudName);
			body.put("products", productType);     // <-- list, not a single string
			body.put("shouldResume",    resumeSchedule);


			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.setBearerAuth(token);

			HttpEntity<Map<String, Object>> request = new HttpEntity<>(body, headers);
			// A new RestTemplate has the default error handler, so 4xx and 5xx replies throw
			// HttpStatusCodeException and land in the first catch; only non-error replies reach
			// the code below.
			RestTemplate restTemplate = new RestTemplate();
			ResponseEntity<String> response = restTemplate.postForEntity(
					endpointUrl, request, String.class);

			
			
			
			resp.setStatus(response.getStatusCode().value());
	        resp.setMessage(response.getBody());

			
			
			
			
			  logger.info("CAPACITYJOB_SCHEDULE call completed. Status: {}, Body: {}",response.getStatusCode(), response.getBody());
			  
	            /* Persist schedule flags back to CloudProperties */
	            CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
	            
	            // Each product is checked independently, so several flags can change in one call.
	            // Matching accepts the constant's exact case or the lowercase form that initiate uses.
	            if (names(productType, CPHelperConstant.CAPACITY_SAVINGS_PRODUCT.EXCHANGE)) {
	                cloudProperties.setCapacitySavingsExchangeScheduleEnabled(resumeSchedule);
	            }
	            if (names(productType, CPHelperConstant.CAPACITY_SAVINGS_PRODUCT.ONEDRIVE)) {
	                cloudProperties.setCapacitySavingsOneDriveScheduleEnabled(resumeSchedule);
	            }
	            if (names(productType, CPHelperConstant.CAPACITY_SAVINGS_PRODUCT.SHAREPOINT)) {
	                cloudProperties.setCapacitySavingsSharePointScheduleEnabled(resumeSchedule);
	            }

	            
	            // Properties are loaded, changed and saved only after the gateway call returned
	            // without error. If loading or saving throws, the generic catch reports 500, even
	            // though the gateway has already answered with success.
	            cloudDao.saveCloudProperties(cloudId, cloudProperties);
	            
	            resp.setStatus(response.getStatusCode().value());
	            resp.setMessage(response.getBody());
	            logger.info("Capacity savings CAPACITYJOB_SCHEDULE toggle job saved for product={} cloudId={} cloudName={}", productType, cloudId, cloudName);
	            return resp;

		} catch (HttpStatusCodeException ex) {
			// The gateway's own status and body are passed back unchanged; for example, a 404 with
			// an error body yields status 404 with that body as the message. CloudProperties is
			// not touched on this path.
			logger.error("API call failed. URL: {}, status: {}, body: {}",
					endpointUrl, ex.getStatusCode(), ex.getResponseBodyAsString(), ex);
			
			  resp.setStatus(ex.getStatusCode().value());
		        resp.setMessage(ex.getResponseBodyAsString());
		        return resp;
		        
		} catch (Exception e) {
			// Reports 500 with the exception message, which may be null, for token failures,
			// connection failures and errors raised after the POST. A null productType list is one
			// such error: it is sent as null, then throws in the product checks.
			logger.error("DECOMMISSION call failed. URL Unexpected error. URL: {}, message: {}",
					endpointUrl, e.getMessage(), e);
			
			resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
	        resp.setMessage(e.getMessage());
	        return resp;
		}
	}
	
	
	/** True when the list names the product in the constant's case or in the lowercase form that initiate uses. */
	private static boolean names(List<String> productType, CPHelperConstant.CAPACITY_SAVINGS_PRODUCT product) {
		// Matching uses exact String equality per element, so any other casing, or surrounding
		// spaces, matches nothing. An empty list matches no product and leaves every flag as it
		// was.
		return productType.contains(product.toString()) || productType.contains(product.toString().toLowerCase());
	}

	@Override
	public CapacitySavingsResponseDTO initiateCapacitySavingsJob(int cloudId,String cloudName,List<String> productType,Boolean toggleCapacitySavings) {
		// Same lookup as in scheduling; its failures also escape to the caller because they occur
		// before the try.
		ApiGateWayProperties props = eventHubManagementService.getApiGateWayProperties(cloudId);
		String endpointUrl = props.getGateWayUrl() + CAPACITY_JOB_INITIATE_ENDPOINT;
		logger.info("Calling capacity savings INITIATE  for: URL={} cloudId={} cloudName={} productType={} schduleEnabled={}", endpointUrl, cloudId, cloudName, productType,toggleCapacitySavings);

		 CapacitySavingsResponseDTO resp = new CapacitySavingsResponseDTO();

		try {
			String token = getBearerToken(props);
			logger.debug("Generated token for cloudId {}", cloudId);

			
			Map<String, Object> body = new HashMap<>();
			// cloudId is sent as a string, so 42 goes out as "42", while hostName comes from a
			// shared constant.
			body.put("hostName", CloudConfigConstant.propertyValueDBZallaVia);
			body.put("cloudId", String.valueOf(cloudId));
			body.put("cloudName", cloudName);
			// Taken from the JVM running this service, for example UTC, so the value follows the
			// host's zone setting and not anything stored for the cloud.
			body.put("timeZone", ZoneId.systemDefault().getId());
			body.put("products", productType);     // <-- list, not a single string
			// The same toggle value is sent as shouldDecommission and also written into each
			// matched schedule flag below.
			body.put("shouldDecommission",    toggleCapacitySavings);


			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.setBearerAuth(token);

			HttpEntity<Map<String, Object>> request = new HttpEntity<>(body, headers);
			RestTemplate restTemplate = new RestTemplate();
			ResponseEntity<String> response = restTemplate.postForEntity(
					endpointUrl, request, String.class);

			
			
			  /* Persist schedule flags back to CloudProperties */
            CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
            // Unlike scheduleCapacitySavingsJob, only the lowercase form of each product constant
            // matches here. A list holding another spelling still sends the request but changes no
            // flag.
            if (productType.contains(CPHelperConstant.CAPACITY_SAVINGS_PRODUCT.EXCHANGE.toString().toLowerCase()))
                cloudProperties.setCapacitySavingsExchangeScheduleEnabled(toggleCapacitySavings);
            if (productType.contains(CPHelperConstant.CAPACITY_SAVINGS_PRODUCT.ONEDRIVE.toString().toLowerCase()))
                cloudProperties.setCapacitySavingsOneDriveScheduleEnabled(toggleCapacitySavings);
            if (productType.contains(CPHelperConstant.CAPACITY_SAVINGS_PRODUCT.SHAREPOINT.toString().toLowerCase()))
                cloudProperties.setCapacitySavingsSharePointScheduleEnabled(toggleCapacitySavings);
            // Saving happens before the DTO is filled, so a failure while loading or saving yields
            // 500 from the generic catch even though the gateway returned success.
            cloudDao.saveCloudProperties(cloudId, cloudProperties);
			resp.setStatus(response.getStatusCode().value());
	        resp.setMessage(response.getBody());

	            logger.info("Capacity savings INITIATE job saved for product={} cloudId={} cloudName={}", productType, cloudId, cloudName);
	            return resp;

		} catch (HttpStatusCodeException ex) {
			// Same handling as in scheduling: the gateway's error status and body are returned,
			// and no properties are written.
			logger.error("API call failed. URL: {}, status: {}, body: {}",
					endpointUrl, ex.getStatusCode(), ex.getResponseBodyAsString(), ex);
			
			  resp.setStatus(ex.getStatusCode().value());
		        resp.setMessage(ex.getResponseBodyAsString());
		        return resp;
		        
		}catch(Exception e) {
			// Covers token, connection and persistence failures, returning 500 with the exception
			// message.
			logger.error("Unexpected error. URL: {}, message: {}", endpointUrl, e.getMessage(), e);
	        
			resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
	        resp.setMessage(e.getMessage());
	        return resp;
		}
		
		
	}
	
	/**
	 * Generates (and caches) a Bearer token for the given props.
	 */
	private String getBearerToken(ApiGateWayProperties props) throws Exception {
		// A new AzureTokenGenerator wrapped in a new CachedTokenGenerator is built on every call
		// from the gateway's client id, secret, scope and tenant id. Any exception they raise is
		// caught by the calling method and reported as a 500 DTO.
		AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
		CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
		return cachedTokenGenerator.getToken(
				props.getClientId(),
				props.getClientSecret(),
				props.getScope(),
				props.getTenantId()
		);
	}

}
