package com.lc.ibps.api.form.constants;

/** Kinds of data template (the TYPE_ column). */
public enum DataTemplateType {
	/**
	 * key, in camel case, is what TYPE_ stores and differs from name().
	 */
	VALUE_SOURCE("valueSource"), DIALOG("dialog");

	private final String key;

	DataTemplateType(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}
}
