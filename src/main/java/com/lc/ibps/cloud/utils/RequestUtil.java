package com.lc.ibps.cloud.utils;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.cloud.entity.APIRequest;

/** Typed reads of APIRequest parameters and the caller's IP address. */
public class RequestUtil {
	public static String getString(APIRequest request, String key) {
		// A null request gives null rather than an exception.
		return request == null ? null : request.getParameter(key);
	}

	/** The value, or defaultValue when it is missing or empty. */
	public static String getString(APIRequest request, String key, String defaultValue) {
		String v = getString(request, key);
		return v == null || v.isEmpty() ? defaultValue : v;
	}

	/** "true", "1", "y" or "yes" (any case) is true; missing or empty gives defaultValue. */
	public static boolean getBoolean(APIRequest request, String key, boolean defaultValue) {
		String v = getString(request, key, null);
		if (v == null || v.trim().isEmpty()) {
			return defaultValue;
		}
		v = v.trim().toLowerCase();
		// Any other non-blank value, such as "no" or "2", is false.
		return "true".equals(v) || "1".equals(v) || "y".equals(v) || "yes".equals(v);
	}

	/** The number, or 0 when missing or empty. */
	public static float getFloat(APIRequest request, String key) {
		String v = getString(request, key, null);
		// A value that is not a number throws NumberFormatException.
		return v == null || v.trim().isEmpty() ? 0f : Float.parseFloat(v.trim());
	}

	/** First address of X-Forwarded-For / X-Real-IP, else the remote address. */
	public static String getIpAddr(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		// X-Forwarded-For is read before X-Real-IP, and "unknown" counts as absent.
		for (String h : new String[] { "X-Forwarded-For", "X-Real-IP" }) {
			String ip = request.getHeader(h);
			if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
				// Takes the first entry of a list, so "a, b" gives "a".
				return ip.split(",")[0].trim();
			}
		}
		return request.getRemoteAddr();
	}
}
