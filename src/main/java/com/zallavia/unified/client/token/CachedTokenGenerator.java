package com.zallavia.unified.client.token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the tokens an AzureTokenGenerator issues, one per tenant, client and scope, and hands the kept
 * token out until it is within a minute of expiring.
 */
public class CachedTokenGenerator {

	private static final long RENEW_BEFORE_EXPIRY_MILLIS = 60_000L;

	private final AzureTokenGenerator tokenGenerator;

	private final Map<String, AzureTokenGenerator.AccessToken> tokens = new ConcurrentHashMap<>();

	public CachedTokenGenerator(AzureTokenGenerator tokenGenerator) {
		this.tokenGenerator = tokenGenerator;
	}

	public String getToken(String clientId, String clientSecret, String scope, String tenantId) {
		String key = tenantId + "\n" + clientId + "\n" + scope;
		AzureTokenGenerator.AccessToken token = tokens.get(key);
		if (token == null || System.currentTimeMillis() >= token.getExpiresAt() - RENEW_BEFORE_EXPIRY_MILLIS) {
			token = tokenGenerator.generateToken(clientId, clientSecret, scope, tenantId);
			tokens.put(key, token);
		}
		return token.getToken();
	}
}
