/*
 * STAND-IN, for starting the program and for its tests only: the bearer-token check of the stand-ins that take the
 * identity stand-in's tokens (GatewayStandIn, KeyVaultStandIn).
 */
package stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Checks RS256 JWTs against the signing keys a tenant publishes at
 * https://login.microsoftonline.com/{tenant}/discovery/v2.0/keys (the identity stand-in), keeping the keys it read.
 */
final class Jwts {

	private static final String KEYS_URL = "https://login.microsoftonline.com/%s/discovery/v2.0/keys";
	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	/** kid -> key, as read from the key sets. */
	private final Map<String, PublicKey> keys = new HashMap<>();
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	/**
	 * The claims of a token signed (RS256) with a key the tenant publishes and not expired; tenant null means the
	 * token's own "tid". Throws IllegalArgumentException with the reason when the token is not such a token.
	 */
	JsonNode verify(String token, String tenant) {
		String[] parts = token.split("\\.");
		if (parts.length != 3) {
			throw new IllegalArgumentException("The token is not a signed JWT.");
		}
		Base64.Decoder b64 = Base64.getUrlDecoder();
		JsonNode header;
		JsonNode claims;
		byte[] signature;
		try {
			header = Directory.JSON.readTree(b64.decode(parts[0]));
			claims = Directory.JSON.readTree(b64.decode(parts[1]));
			signature = b64.decode(parts[2]);
		} catch (IOException | IllegalArgumentException e) {
			throw new IllegalArgumentException("The token cannot be read: " + e.getMessage());
		}
		if (!"RS256".equals(header.path("alg").asText())) {
			throw new IllegalArgumentException("The token is not signed with RS256.");
		}
		PublicKey key = key(tenant != null ? tenant : claims.path("tid").asText(), header.path("kid").asText());
		boolean verified;
		try {
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(key);
			sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			verified = sig.verify(signature);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("The token signature cannot be checked: " + e.getMessage());
		}
		if (!verified) {
			throw new IllegalArgumentException("The token signature does not verify.");
		}
		if (claims.path("exp").asLong(0) <= Directory.now()) {
			throw new IllegalArgumentException("The token has expired.");
		}
		return claims;
	}

	/** The signing key with this id, read (again, when unknown) from the tenant's key set. */
	private PublicKey key(String tenant, String kid) {
		synchronized (keys) {
			PublicKey k = keys.get(kid);
			if (k != null) {
				return k;
			}
			if (tenant.isEmpty() || !tenant.matches("[A-Za-z0-9._-]+")) {
				throw new IllegalArgumentException("The token names no tenant.");
			}
			HttpResponse<byte[]> res;
			try {
				res = http.send(HttpRequest.newBuilder(URI.create(String.format(KEYS_URL, tenant))).timeout(TIMEOUT).GET().build(),
						HttpResponse.BodyHandlers.ofByteArray());
			} catch (IOException e) {
				throw new IllegalArgumentException("The key set of " + tenant + " cannot be read: " + e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalArgumentException("Interrupted while reading the key set of " + tenant);
			}
			if (res.statusCode() != 200) {
				throw new IllegalArgumentException("The key set of " + tenant + " answered " + res.statusCode() + ".");
			}
			try {
				KeyFactory rsa = KeyFactory.getInstance("RSA");
				for (JsonNode jwk : Directory.JSON.readTree(res.body()).path("keys")) {
					if ("RSA".equals(jwk.path("kty").asText())) {
						BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.path("n").asText()));
						BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.path("e").asText()));
						keys.put(jwk.path("kid").asText(), rsa.generatePublic(new RSAPublicKeySpec(n, e)));
					}
				}
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalArgumentException("The key set of " + tenant + " cannot be read: " + e);
			}
			k = keys.get(kid);
			if (k == null) {
				throw new IllegalArgumentException("The token is signed with an unknown key.");
			}
			return k;
		}
	}
}
