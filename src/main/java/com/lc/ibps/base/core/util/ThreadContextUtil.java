/*
 * Keeps a property map per thread; reads see only values added on the same thread until clear
 * removes the map.
 */
package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

/** Per-thread properties. */
public final class ThreadContextUtil {
	private static final ThreadLocal<Map<String, Object>> PROPS = ThreadLocal.withInitial(HashMap::new);

	private ThreadContextUtil() {
	}

	public static void addProperty(String key, Object value) {
		PROPS.get().put(key, value);
	}

	public static Object getProperty(String key) {
		return PROPS.get().get(key);
	}

	public static void clear() {
		// The next access on this thread gets a fresh empty map.
		PROPS.remove();
	}
}
