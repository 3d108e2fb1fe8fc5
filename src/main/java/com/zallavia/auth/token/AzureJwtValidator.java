package com.zallavia.auth.token;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Validates an Azure AD access token (a JWT signed with RS256): its signature against the signing keys
 * published at the JWKS URI, its issuer, its audience and its lifetime (exp, and nbf when present).
 * The keys of each JWKS URI are fetched once and cached, and fetched again for an unknown key id.
 */
public class AzureJwtValidator {

	private static final Map<String, JWKSource<SecurityContext>> KEY_SOURCES = new ConcurrentHashMap<>();

	private final String jwksUri;
	private final String issuer;
	private final String audience;

	public AzureJwtValidator(String jwksUri, String issuer, String audience) {
		this.jwksUri = jwksUri;
		this.issuer = issuer;
		this.audience = audience;
	}

	/**
	 * The claims of the token when it is valid; otherwise throws: BadJOSEException (bad signature,
	 * issuer, audience or lifetime), ParseException (not a JWT), JOSEException (keys unusable).
	 */
	public JWTClaimsSet validate(String token)
			throws ParseException, BadJOSEException, JOSEException, MalformedURLException {
		if (token == null || token.isBlank()) {
			throw new BadJWTException("No token given");
		}
		ConfigurableJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
		processor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.RS256, keySource()));
		processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(audience,
				new JWTClaimsSet.Builder().issuer(issuer).build(), Set.of("exp")));
		return processor.process(token, null);
	}

	private JWKSource<SecurityContext> keySource() throws MalformedURLException {
		JWKSource<SecurityContext> source = KEY_SOURCES.get(jwksUri);
		if (source == null) {
			source = new RemoteJWKSet<>(new URL(jwksUri));
			JWKSource<SecurityContext> existing = KEY_SOURCES.putIfAbsent(jwksUri, source);
			if (existing != null) {
				source = existing;
			}
		}
		return source;
	}
}
