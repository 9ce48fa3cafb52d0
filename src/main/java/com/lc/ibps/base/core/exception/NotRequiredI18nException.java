package com.lc.ibps.base.core.exception;

/** A BaseException whose message is shown as is (not looked up in i18n). */
public class NotRequiredI18nException extends BaseException {
	private static final long serialVersionUID = 1L;

	public NotRequiredI18nException(int state, String cause) {
		// The message is passed on with no format arguments.
		super(state, cause);
	}
}
