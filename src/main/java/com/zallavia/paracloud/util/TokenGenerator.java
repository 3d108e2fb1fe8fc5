package com.zallavia.paracloud.util;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Makes the random tokens handed to devices and sessions.
 */
public final class TokenGenerator {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int TOKEN_BYTES = 32;

	private TokenGenerator() {
	}

	/** A new token of 64 hex digits from a secure random source. */
	public static String generateToken() {
		byte[] bytes = new byte[TOKEN_BYTES];
		RANDOM.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}
}
