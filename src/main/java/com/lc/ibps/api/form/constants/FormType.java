package com.lc.ibps.api.form.constants;

/** Form types; a combination form joins other forms and has no BO data of its own. */
public enum FormType {
	/**
	 * Compare stored values with key(), not with the enum name.
	 */
	DEFAULT("default"), COMBINATION("combination");

	private final String key;

	FormType(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}
}
