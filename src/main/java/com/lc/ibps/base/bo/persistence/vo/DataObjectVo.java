package com.lc.ibps.base.bo.persistence.vo;

/** Request: BO code, version and JSON data for a data object. */
public class DataObjectVo {
	/**
	 * code and version select the definition; data is the object as JSON text.
	 */
	private String code, data;
	private Integer version;

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public Integer getVersion() { return version; }
	public void setVersion(Integer version) { this.version = version; }
}
