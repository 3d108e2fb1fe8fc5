/*
 * Proxies two billing calls for a cloud: opening a customer portal session and listing
 * subscriptions. Both handlers follow the same path. They validate the cloud's license, take the
 * canonical cloud name and id from it, Base64-decode the userName header and authorize with the
 * token header. They then look up the cloud's e-commerce customer id, plus the billing URL and API
 * key, from CloudSettingsService. The remote reply's status and body are wrapped in a map and
 * returned with 200, while any failure of the remote call becomes a 502 carrying the exception
 * message.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.PaddleDetails;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class PaddleController extends BaseController {

	private static Logger logger = LogManager.getLogger(PaddleController.class);

	/**
	 * Built directly rather than injected, so it uses RestTemplate's default settings and is
	 * shared by both handlers.
	 */
	private final RestTemplate restTemplate = new RestTemplate();

	@Autowired
	private LicenseService licenseService;
	
	 @Autowired 
	 private CloudSettingsService cloudSettingService;
	 

	@GetMapping("cloud/{cloudName}/portal-session/")
	public ResponseEntity<Map<String, Object>> createPortalSession(@PathVariable("cloudName") String cloudName1, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudName=cloudName1;
		logger.debug("calling cloud/{cloudName}/portal-session/ ...:"+cloudName);
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		// A failed license check ends the handler with a null entity, so this method produces no
		// body.
		if (!checkLicense(cl, response)) {
			return null;
		}
		// The path name is replaced by the name on the license record, and that name is what
		// authorization is checked against.
		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			// The header is expected Base64-encoded; it is decoded only when present and
			// non-empty, so a missing header stays null.
			userName = decodeBase64UTFString(userName);
		}
		logger.debug("username for paddle ...:"+userName);
	    String token = request.getHeader("token");
		if (!performAuthorization(cloudId, cloudName, token, response,userName)) {
			return null;
		}
		
		CloudPropertyElement cloudPropertyElement=cloudSettingService.getCloudPropertyElement(cloudId);
		String eCommerceId=cloudPropertyElement.geteCommerceId();
		PaddleDetails paddleDetails=cloudSettingService.getPaddleDetails();
		// Missing details or blank values fall back to empty strings. With no URL stored and
		// customer id ctm_1, for example, the request goes to "/customers/ctm_1/portal-sessions"
		// with an empty bearer key. The call then fails inside the try below and surfaces as a
		// 502.
		String paddleUrl = (paddleDetails != null && StringUtils.isNotEmpty(paddleDetails.getPaddleUrl())) ? paddleDetails.getPaddleUrl() : "";				
		String paddleApiKey = (paddleDetails != null && StringUtils.isNotEmpty(paddleDetails.getPaddleApiKey())) ? paddleDetails.getPaddleApiKey() : "";				
		// Paddle endpoint
        String url =paddleUrl+ "/customers/" + eCommerceId + "/portal-sessions";

        // Set headers
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The session is created by a POST with no body; only the JSON content type and the bearer
		// key are sent.
		headers.setBearerAuth(paddleApiKey);

        // Request without a body
        HttpEntity<String> req = new HttpEntity<>(null, headers);

        Map<String, Object> result = new HashMap<>();
        try {
        	// RestTemplate's default error handler throws on 4xx and 5xx replies, so those also
        	// land in the catch and become 502; only successful replies reach the lines below.
        	ResponseEntity<Map> resp = restTemplate.exchange(url, HttpMethod.POST, req, Map.class);
            // The remote status code, such as 201, is kept in the map because the outer response
            // is always 200 on this path.
            result.put("status", resp.getStatusCodeValue());
            result.put("data", resp.getBody());
            logger.debug(url+"end of calling cloud/{cloudName}/portal-session/ ...:"+resp.getBody());
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            result.put("error", e.getMessage());
            logger.debug(url+"end of calling cloud/{cloudName}/portal-session/ ...:"+result);
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(result);
        }
	}

    /**
     * Subscriptions for the cloud's customer are fetched with a GET filtered by the customer_id
     * query parameter.
     */
    @GetMapping("cloud/{cloudName}/subscriptions/")
    public ResponseEntity<Map<String, Object>> getSubscriptions(@PathVariable("cloudName") String cloudName1, HttpServletRequest request,
			HttpServletResponse response) {
    	String cloudName=cloudName1;
    	logger.debug("calling cloud/{cloudName}/subscriptions/ ...:"+cloudName);
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			return null;
		}
		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
	    String token = request.getHeader("token");
		if (!performAuthorization(cloudId, cloudName, token, response,userName)) {
			return null;
		}
		
		CloudPropertyElement cloudPropertyElement=cloudSettingService.getCloudPropertyElement(cloudId);
		String eCommerceId=cloudPropertyElement.geteCommerceId();
		
		PaddleDetails paddleDetails=cloudSettingService.getPaddleDetails();
		String paddleUrl = (paddleDetails != null && StringUtils.isNotEmpty(paddleDetails.getPaddleUrl())) ? paddleDetails.getPaddleUrl() : "";				
		String paddleApiKey = (paddleDetails != null && StringUtils.isNotEmpty(paddleDetails.getPaddleApiKey())) ? paddleDetails.getPaddleApiKey() : "";	
		// The customer id is appended to the query string exactly as stored.
		String url = paddleUrl+"/subscriptions?customer_id=" + eCommerceId;
		HttpHeaders headers = new HttpHeaders();
	    headers.setBearerAuth(paddleApiKey);

	    // The entity carries headers only, so no content type is set for this bodiless GET.
	    HttpEntity<Void> req = new HttpEntity<>(headers);
	    
	    Map<String, Object> result = new HashMap<>();
        try {
        	ResponseEntity<Map> resp = restTemplate.exchange(url, HttpMethod.GET, req, Map.class);
            result.put("status", resp.getStatusCodeValue());
            result.put("data", resp.getBody());
            logger.debug(url+"end of calling cloud/{cloudName}/subscriptions/ ...:"+resp.getBody());
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            result.put("error", e.getMessage());
            // As with the portal session, a non-2xx reply or a failed connection is reported as
            // 502 with only the exception message.
            logger.debug(url+"end of callingcalling cloud/{cloudName}/subscriptions/  ...:"+result);
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(result);
        }
    }

}
