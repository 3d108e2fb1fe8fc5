package com.zallavia.paracloud.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Date texts for mails and alerts.
 */
public final class DateUtil {

	private static final DateTimeFormatter DD_MMM_YYYY = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);

	private DateUtil() {
	}

	/** The day of a millisecond timestamp in the server's time zone, e.g. 05-Mar-2024; null for null. */
	public static String getDateInddMMMyyyy(Long timeInMillis) {
		if (timeInMillis == null) {
			return null;
		}
		return DD_MMM_YYYY.format(Instant.ofEpochMilli(timeInMillis).atZone(ZoneId.systemDefault()));
	}
}
