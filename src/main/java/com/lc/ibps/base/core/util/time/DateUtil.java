/*
 * Formats the current local date-time with a caller-given pattern.
 */
package com.lc.ibps.base.core.util.time;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Date helpers. */
public final class DateUtil {
	private DateUtil() {
	}

	/**
	 * An invalid pattern makes ofPattern throw IllegalArgumentException.
	 */
	public static String getCurrentTime(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}
}
