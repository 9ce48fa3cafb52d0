package com.lc.ibps.base.framework.id;

import java.util.concurrent.atomic.AtomicLong;

/** Unique, increasing numeric string ids (milliseconds, a random node part per process, a sequence). */
public final class UniqueIdUtil {
	private static final AtomicLong LAST = new AtomicLong();
	/**
	 * nextInt(1024) << 12 fills bits 12 to 21; for example, 5 gives 20480. The value is fixed for
	 * the life of the process.
	 */
	private static final long NODE = new java.security.SecureRandom().nextInt(1024) << 12;

	private UniqueIdUtil() {
	}

	public static String getId() {
		// Milliseconds since the offset go above bit 22, with NODE below them. The low 12 bits are
		// left for the sequence.
		long now = (SystemClock.now() - 1700000000000L) << 22 | NODE;
		// max(l + 1, now) keeps ids strictly increasing within this process, even when the clock
		// steps back.
		return String.valueOf(LAST.updateAndGet(l -> Math.max(l + 1, now)));
	}
}
