package com.lc.ibps.base.framework.validation.handler.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

/** Lets only one handler at a time hold a key in this process (key per type); others get an error. */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {
	/**
	 * Shared by every instance in the process; the concurrent set makes claiming a key atomic
	 * across threads.
	 */
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
	private final String type;
	private final String message;
	/**
	 * The key this instance holds, or null; one instance holds at most one key at a time.
	 */
	private String held;

	public UniqueHandlerValidation(String type, String message) {
		this.type = type;
		this.message = message;
	}

	@Override
	public HandlerValidationErrors validate(String key) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		String k = type + ":" + key;
		// The key is claimed only if this instance holds none and no other instance holds that
		// key. Calling again with the held key passes, but any other key fails.
		if (held == null && HELD.add(k)) {
			held = k;
		} else if (!k.equals(held)) {
			errors.addError(message == null ? k + " is running" : message);
		}
		return errors;
	}

	@Override
	public void afterInvoke() {
		// Frees the key so another handler can claim it; a second call does nothing.
		if (held != null) {
			HELD.remove(held);
			held = null;
		}
	}
}
