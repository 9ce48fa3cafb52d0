package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

/** Logging context helpers. */
public final class LogUtil {
	private LogUtil() {
	}

	/** A copy of the current MDC (never null), to carry to another thread. */
	public static Map<String, String> getMDC() {
		Map<String, String> m = MDC.getCopyOfContextMap();
		// An empty MDC can be null here; it is returned as an empty map so callers can always use
		// it.
		return m == null ? new HashMap<>() : m;
	}
}
