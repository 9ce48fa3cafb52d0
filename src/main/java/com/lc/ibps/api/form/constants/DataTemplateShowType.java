package com.lc.ibps.api.form.constants;

/** How a data template shows its rows (DataTemplatePo.showType). */
public enum DataTemplateShowType {
	/**
	 * key is the stored lower-case value; TREE relies on TreeDisplayField.
	 */
	LIST("list"), TREE("tree");

	private final String key;

	DataTemplateShowType(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}
}
