package com.lc.ibps.base.core.util;

import org.springframework.context.i18n.LocaleContextHolder;

/** Messages from Spring's MessageSource (i18n/messages); the key itself when missing. */
public final class I18nUtil {
	private I18nUtil() {
	}

	public static String getMessage(String key, Object... args) {
		if (AppUtil.getApplicationContext() == null) {
			return key;
		}
		// The key doubles as the default message. Empty args are passed as null.
		return AppUtil.getApplicationContext().getMessage(key, args == null || args.length == 0 ? null : args, key, LocaleContextHolder.getLocale());
	}
}
