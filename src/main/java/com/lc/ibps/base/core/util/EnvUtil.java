/*
 * Thin static wrappers that pass property and bean lookups to AppUtil.
 */
package com.lc.ibps.base.core.util;

/** Environment look-ups (through AppUtil). */
public final class EnvUtil {
	private EnvUtil() {
	}

	public static String getProperty(String key) {
		return AppUtil.getProperty(key);
	}

	public static <T> T getBean(Class<T> type) {
		return AppUtil.getBean(type);
	}
}
