/*
 * Collects messages in the order they are added; hasError is true once any message was added, even
 * a null one.
 */
package com.lc.ibps.base.framework.validation.handler;

import java.util.ArrayList;
import java.util.List;

/** Errors found by a handler validator. */
public class HandlerValidationErrors {
	private final List<String> errors = new ArrayList<>();

	public void addError(String message) {
		errors.add(message);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}
}
