/*
 * Posts a client-credentials form to the tenant's Microsoft identity token endpoint through a
 * RestTemplate and turns the JSON answer into an AccessToken that holds the token text and an
 * absolute expiry time. generateToken builds the form and headers and expands the tenant into the
 * URL. It reads the clock before the call, so the expiry is counted from the request, and it
 * parses expires_in with the lenient seconds helper. An HTTP refusal, an unreachable endpoint and
 * an answer without access_token each surface as a UnifiedParacloudException with its own code.
 */
package com.zallavia.unified.client.token;

import com.zallavia.unified.client.exception.UnifiedParacloudException;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Gets OAuth2 access tokens for the API gateway from the Azure AD token endpoint of the tenant with the
 * client credentials grant.
 */
public class AzureTokenGenerator {

	private static final Logger logger = LogManager.getLogger(AzureTokenGenerator.class);

	/**
	 * {tenantId} is the only template variable, and buildAndExpand in generateToken fills it.
	 */
	private static final String TOKEN_ENDPOINT = "https://login.microsoftonline.com/{tenantId}/oauth2/v2.0/token";

	/** An access token and the time it expires, in epoch milliseconds. */
	public static final class AccessToken {
		private final String token;
		/**
		 * Epoch milliseconds, computed as request time plus expires_in seconds times 1000; an
		 * expires_in of 0 gives an expiry equal to the request time.
		 */
		private final long expiresAt;

		AccessToken(String token, long expiresAt) {
			this.token = token;
			this.expiresAt = expiresAt;
		}

		public String getToken() {
			return token;
		}

		public long getExpiresAt() {
			return expiresAt;
		}
	}

	/**
	 * One RestTemplate per generator is reused for every token request; its default message
	 * converters read the JSON answer into the Map the exchange asks for.
	 */
	private final RestTemplate restTemplate = new RestTemplate();

	/** A new token; throws UnifiedParacloudException when the endpoint refuses or cannot be reached. */
	public AccessToken generateToken(String clientId, String clientSecret, String scope, String tenantId) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "client_credentials");
		form.add("client_id", clientId);
		form.add("client_secret", clientSecret);
		form.add("scope", scope);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		headers.setAccept(List.of(MediaType.APPLICATION_JSON));
		// encode() runs after expansion so that any reserved characters in the tenant are
		// percent-encoded in the path; tenant "t1" gives .../t1/oauth2/v2.0/token.
		URI url = UriComponentsBuilder.fromUriString(TOKEN_ENDPOINT).buildAndExpand(tenantId).encode().toUri();
		// Taken before the request, so time spent waiting for the reply shortens the computed
		// lifetime rather than lengthening it.
		long requestedAt = System.currentTimeMillis();
		try {
			ResponseEntity<Map<String, Object>> response = restTemplate.exchange(url, HttpMethod.POST,
					new HttpEntity<>(form, headers), new ParameterizedTypeReference<Map<String, Object>>() {
					});
			Map<String, Object> body = response.getBody();
			Object token = body == null ? null : body.get("access_token");
			// A 2xx answer with no body, or with no access_token key, counts as a failure and
			// carries the answer's own status code.
			if (token == null) {
				throw new UnifiedParacloudException(response.getStatusCode().value(), "no_token",
						"The token endpoint answered without an access token", null);
			}
			// Worked case: expires_in 3599, sent as a number or as the text "3599", with
			// requestedAt 1,000,000 gives expiresAt 1,000,000 + 3,599,000 = 4,599,000.
			long expiresIn = seconds(body.get("expires_in"));
			logger.debug("got a gateway token for client " + clientId + ", valid for " + expiresIn + " s");
			return new AccessToken(String.valueOf(token), requestedAt + expiresIn * 1000L);
		} catch (HttpStatusCodeException e) {
			// Non-2xx answers keep their status, and the endpoint's error body is added to the
			// message.
			throw new UnifiedParacloudException(e.getStatusCode().value(), "token_request_failed",
					"Token request refused: " + e.getResponseBodyAsString(), e);
		} catch (ResourceAccessException e) {
			// A connection or I/O failure has no HTTP status, so 0 is used as the code.
			throw new UnifiedParacloudException(0, "token_endpoint_unreachable", e.getMessage(), e);
		}
	}

	/**
	 * A Number is truncated by longValue (3599.9 gives 3599); null or unparsable text gives 0, so
	 * CachedTokenGenerator treats that token as already due for renewal on its next call.
	 */
	private static long seconds(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? 0 : Long.parseLong(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
