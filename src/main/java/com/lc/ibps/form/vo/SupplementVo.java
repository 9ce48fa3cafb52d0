/*
 * Plain request bean with no checks. It holds the append button as JSON text, the chosen rows as
 * string maps, and extra parameters of any type.
 */
package com.lc.ibps.form.vo;

import java.util.List;
import java.util.Map;

/** Request to append chosen rows through a dialog button given as JSON. */
public class SupplementVo {
	/**
	 * Held as text; nothing in this bean parses or validates it.
	 */
	private String appendButtonData;
	private List<Map<String, String>> data;
	private Map<String, Object> params;

	public String getAppendButtonData() { return appendButtonData; }
	public void setAppendButtonData(String appendButtonData) { this.appendButtonData = appendButtonData; }
	public List<Map<String, String>> getData() { return data; }
	public void setData(List<Map<String, String>> data) { this.data = data; }
	public Map<String, Object> getParams() { return params; }
	public void setParams(Map<String, Object> params) { this.params = params; }
}
