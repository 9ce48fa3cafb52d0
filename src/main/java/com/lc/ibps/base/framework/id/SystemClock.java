package com.lc.ibps.base.framework.id;

/** Current time in milliseconds. */
public final class SystemClock {
	private SystemClock() {
	}

	public static long now() {
		// Wall-clock time, which can step back, so callers must not assume successive values only
		// increase.
		return System.currentTimeMillis();
	}
}
