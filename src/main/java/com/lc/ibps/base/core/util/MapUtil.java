/*
 * Null-tolerant reads from maps: raw values, values of a given type, text and booleans, each with
 * an optional default when absent.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

/** Typed reads from maps. */
public final class MapUtil {
	private MapUtil() {
	}

	public static Object get(Map<?, ?> map, String key) {
		// A null map reads as absent.
		return map == null ? null : map.get(key);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Map<?, ?> map, String key, Class<T> type, T defaultValue) {
		Object v = get(map, key);
		// A value of another type gives the default. "5" read as Integer gives the default.
		return type.isInstance(v) ? (T) v : defaultValue;
	}

	public static String getString(Map<?, ?> map, String key) {
		Object v = get(map, key);
		// Any present value is turned into text with toString.
		return v == null ? null : v.toString();
	}

	public static String getString(Map<?, ?> map, String key, String defaultValue) {
		String v = getString(map, key);
		return v == null ? defaultValue : v;
	}

	/** Boolean, or "true"/"1"/"Y" text; null when absent. */
	public static Boolean getBoolean(Map<?, ?> map, String key) {
		Object v = get(map, key);
		// An actual Boolean, or null when absent, is returned unchanged.
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		String s = v.toString().trim();
		// Trimmed text "true" or "Y" in any case, or "1", is true. Any other present value, such
		// as "yes" or 0, is false.
		return "true".equalsIgnoreCase(s) || "1".equals(s) || "Y".equalsIgnoreCase(s);
	}

	public static boolean getBoolean(Map<?, ?> map, String key, boolean defaultValue) {
		Boolean b = getBoolean(map, key);
		// The default applies only when the key is absent or its value is null.
		return b == null ? defaultValue : b;
	}
}
