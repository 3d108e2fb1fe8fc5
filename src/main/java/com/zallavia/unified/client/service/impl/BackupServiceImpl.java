/*
 * Sends one backup request per call to the gateway and turns each refusal or connection failure
 * into a UnifiedParacloudException. One shared mapper, set to read fields and drop nulls, writes
 * the BackupEvent body through the RestTemplate's only converter. The same mapper parses error
 * answers, so request and error handling follow one set of JSON rules.
 */
package com.zallavia.unified.client.service.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.unified.client.element.BackupEvent;
import com.zallavia.unified.client.exception.UnifiedParacloudException;
import com.zallavia.unified.client.service.BackupService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * POSTs the backup event as JSON (written from its fields) to {baseUrl}/backup with the bearer token.
 * A refusal becomes a UnifiedParacloudException with the gateway's status, and the errorCode and
 * message of its JSON answer when it has them.
 */
@Service
public class BackupServiceImpl implements BackupService {

	private static final Logger logger = LogManager.getLogger(BackupServiceImpl.class);

	private static final String BACKUP_PATH = "/backup";

	/**
	 * Field visibility lets BackupEvent serialize from its private fields, and NON_NULL drops
	 * unset ones. Being static, the mapper is shared by all calls, which Jackson allows once
	 * configuration is finished.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * The only converter is Jackson with MAPPER, so the body is always written as JSON. Because
	 * Void.class is the response type, any success body is discarded.
	 */
	private final RestTemplate restTemplate = new RestTemplate(
			List.of(new MappingJackson2HttpMessageConverter(MAPPER)));

	@Override
	public void initiateBackup(String token, BackupEvent backupEvent, String baseUrl) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setBearerAuth(token);
		// Surrounding spaces and trailing slashes are stripped before the path is appended, so '
		// host/api// ' becomes 'host/api/backup'. A null baseUrl leaves just '/backup'.
		String url = (baseUrl == null ? "" : baseUrl.trim().replaceAll("/+$", "")) + BACKUP_PATH;
		try {
			// A 4xx or 5xx answer arrives as an HttpStatusCodeException and goes to the first
			// catch; a 2xx answer returns normally.
			restTemplate.postForEntity(url, new HttpEntity<>(backupEvent, headers), Void.class);
			logger.debug("backup requested for device " + backupEvent.getDeviceUUID());
		} catch (HttpStatusCodeException e) {
			// The defaults are the numeric status as the error code and the raw body as the
			// message; for example, status 507 with body 'full' gives errorCode '507' and message
			// 'full'.
			String errorCode = String.valueOf(e.getStatusCode().value());
			String message = e.getResponseBodyAsString();
			try {
				JsonNode answer = MAPPER.readTree(message);
				// Only non-null JSON fields replace the defaults:
				// {"errorCode":"quota","message":"no space"} yields quota and no space, while an
				// answer lacking message keeps the raw body.
				if (answer != null && answer.hasNonNull("errorCode")) {
					errorCode = answer.get("errorCode").asText();
				}
				if (answer != null && answer.hasNonNull("message")) {
					message = answer.get("message").asText();
				}
			} catch (Exception notJson) {
				// A body that is not JSON, such as an HTML error page, keeps both defaults; the
				// parse failure is only traced, never rethrown.
				logger.trace("gateway answer is not JSON: " + message);
			}
			// The original exception is kept as the cause so the full response stays reachable;
			// the status stays numeric even when errorCode was replaced.
			throw new UnifiedParacloudException(e.getStatusCode().value(), errorCode, message, e);
		} catch (ResourceAccessException e) {
			// Connection failures and timeouts produce no HTTP answer, hence status 0 and a fixed
			// error code. Other RestClientExceptions are not caught here and reach the caller
			// unwrapped.
			throw new UnifiedParacloudException(0, "gateway_unreachable", e.getMessage(), e);
		}
	}
}
