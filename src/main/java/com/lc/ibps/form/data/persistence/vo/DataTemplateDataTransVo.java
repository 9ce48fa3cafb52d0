package com.lc.ibps.form.data.persistence.vo;

/** Import request: uploaded rows (JSON array of cell-text arrays, first row the titles) for a template. */
public class DataTemplateDataTransVo {
	/**
	 * Blank data yields no rows and so an empty import.
	 */
	private String dataTemplateKey, data;

	public String getDataTemplateKey() { return dataTemplateKey; }
	public void setDataTemplateKey(String dataTemplateKey) { this.dataTemplateKey = dataTemplateKey; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
