package com.lc.ibps.base.core.exception;

/** Checks that throw a BaseException with the state and the message formatted with args. */
public final class Assert {
	private Assert() {
	}

	public static void isFalse(boolean expression, String message, int stateCode, Object... args) {
		if (expression) {
			throw new BaseException(stateCode, format(message, args), args);
		}
	}

	public static void notNull(Object object, String message, int stateCode, Object... args) {
		if (object == null) {
			throw new BaseException(stateCode, format(message, args), args);
		}
	}

	private static String format(String message, Object... args) {
		// Without args the message is used literally, so a "%" in it stays. With args it goes
		// through String.format.
		return args == null || args.length == 0 || message == null ? message : String.format(message, args);
	}
}
