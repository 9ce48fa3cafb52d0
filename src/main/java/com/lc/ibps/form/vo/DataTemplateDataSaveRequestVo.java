package com.lc.ibps.form.vo;

/** Request to update one field of one row of a data template (data = {"field": value}). */
public class DataTemplateDataSaveRequestVo {
	/**
	 * pk picks the row. data is JSON text naming the field and its new value.
	 */
	private String dataTemplateKey, data, pk;

	public String getDataTemplateKey() { return dataTemplateKey; }
	public void setDataTemplateKey(String dataTemplateKey) { this.dataTemplateKey = dataTemplateKey; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public String getPk() { return pk; }
	public void setPk(String pk) { this.pk = pk; }
}
