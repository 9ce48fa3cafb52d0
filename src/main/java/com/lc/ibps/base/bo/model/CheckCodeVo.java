package com.lc.ibps.base.bo.model;

import java.util.Map;

/** Codes to check: code -> id of the definition that owns it (blank for a new one). */
public class CheckCodeVo {
	/**
	 * May be null; isExistsOfMap then returns an empty map.
	 */
	private Map<String, String> codes;

	public Map<String, String> getCodes() {
		return codes;
	}

	public void setCodes(Map<String, String> codes) {
		this.codes = codes;
	}
}
