package com.lc.ibps.base.framework.validation.handler;

/** A guard checked before a handler runs and released after it. */
public interface IHandlerValidator<T> {
	/**
	 * An error-free result means the handler may run.
	 */
	HandlerValidationErrors validate(String key);

	/**
	 * Releases what validate took.
	 */
	void afterInvoke();
}
