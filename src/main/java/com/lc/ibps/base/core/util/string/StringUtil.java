/*
 * Null-tolerant string checks and concatenation: null counts as both empty and blank, and a null
 * part adds nothing.
 */
package com.lc.ibps.base.core.util.string;

/** String helpers. */
public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Unlike isEmpty, a string of only whitespace, such as three spaces, is blank too.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** Concatenates the parts; null parts add nothing. */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object p : parts) {
			if (p != null) {
				sb.append(p);
			}
		}
		return sb.toString();
	}
}
