package com.lc.ibps.api.form.constants;

/** How a data template shows its rows. */
public enum DataTemplateShowType {
	LIST("list", "列表"), TREE("tree", "树形");

	private final String key;
	private final String label;

	DataTemplateShowType(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String key() {
		return key;
	}

	public String label() {
		return label;
	}
}
