/*
 * Static helpers around IHandlerValidator: one builds a UniqueHandlerValidation from a type and a
 * message, the other calls afterInvoke after the handler ran.
 */
package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

/** Creates handler validators and releases them after the handler ran. */
public class HandlerValidationUtil {
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator(String key, String type, String message, Object reserved) {
		return new UniqueHandlerValidation(type, message);
	}

	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		// A null validator is ignored, so this can be called even when no validator was made.
		if (validator != null) {
			validator.afterInvoke();
		}
	}
}
