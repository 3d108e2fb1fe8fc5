package com.zallavia.helper.utils;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * MD5 digests of text.
 */
public final class MD5Generator {

	private MD5Generator() {
	}

	/** The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits; null for null text. */
	public static String generateMD5OfString(String text) {
		return text == null ? null : DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
