package com.lc.ibps.base.framework.data.logger.event;

/** Operations recorded in the data-change log. */
public enum DataCommand {
	/**
	 * The code is the lowercase name, e.g. UPDATE gives "update".
	 */
	ADD("add"), UPDATE("update"), REMOVE("remove");

	private final String code;

	DataCommand(String code) {
		this.code = code;
	}

	public String getCode() { return code; }
}
