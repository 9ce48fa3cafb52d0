/*
 * Plain request bean with no checks. Each element of data is one chosen row, held as a map of
 * strings to strings, while params carries values of any type.
 */
package com.lc.ibps.form.vo;

import java.util.List;
import java.util.Map;

/** Request to append chosen rows through a dialog button found in a template by code and type. */
public class DateTemplateSupplementVo {
	/**
	 * buttonType and code together are the lookup values for the button. Nothing here checks that
	 * they are present.
	 */
	private String dataTemplateKey, buttonType, code;
	/**
	 * A null or empty list is kept as given; this bean neither copies nor filters it.
	 */
	private List<Map<String, String>> data;
	private Map<String, Object> params;

	public String getDataTemplateKey() { return dataTemplateKey; }
	public void setDataTemplateKey(String dataTemplateKey) { this.dataTemplateKey = dataTemplateKey; }
	public String getButtonType() { return buttonType; }
	public void setButtonType(String buttonType) { this.buttonType = buttonType; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public List<Map<String, String>> getData() { return data; }
	public void setData(List<Map<String, String>> data) { this.data = data; }
	public Map<String, Object> getParams() { return params; }
	public void setParams(Map<String, Object> params) { this.params = params; }
}
