package com.lc.ibps.base.core.util;

/** Exception helpers. */
public final class ExceptionUtil {
	private ExceptionUtil() {
	}

	/** Message of the root cause (its class name when it has none). */
	public static String analysisCause(Throwable e) {
		if (e == null) {
			return "";
		}
		Throwable t = e;
		// The loop also stops on a cause that points to itself. A null exception gives "".
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t.getMessage() == null ? t.getClass().getName() : t.getMessage();
	}
}
