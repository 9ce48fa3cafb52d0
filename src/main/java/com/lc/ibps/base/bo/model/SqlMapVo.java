package com.lc.ibps.base.bo.model;

/** The main row's key and operation (add/update) of a generated save. */
public class SqlMapVo {
	/**
	 * Immutable once built, as there are no setters.
	 */
	private String mainKey, op;

	public SqlMapVo(String mainKey, String op) {
		this.mainKey = mainKey;
		this.op = op;
	}

	public String getMainKey() { return mainKey; }
	public String getOp() { return op; }
}
