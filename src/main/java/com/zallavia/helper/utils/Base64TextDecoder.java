package com.zallavia.helper.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes Base64 text sent by clients into UTF-8 text.
 */
public final class Base64TextDecoder {

	private Base64TextDecoder() {
	}

	/**
	 * Decodes standard or URL-safe Base64, with or without padding, and reads the bytes as UTF-8.
	 * Text that is not Base64 of UTF-8 text is returned as it is, as are null and empty text.
	 */
	public static String decodeBase64Auto(String encoded) {
		if (encoded == null || encoded.trim().isEmpty()) {
			return encoded;
		}
		String text = encoded.trim();
		boolean urlSafe = text.indexOf('-') >= 0 || text.indexOf('_') >= 0;
		try {
			byte[] bytes = (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(text);
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (IllegalArgumentException | CharacterCodingException e) {
			return encoded;
		}
	}
}
