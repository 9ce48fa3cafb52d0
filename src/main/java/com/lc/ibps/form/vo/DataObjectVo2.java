package com.lc.ibps.form.vo;

/** Request: read a data object, sub rows filtered by the extend map (JSON: sub BO code -> {column: value}). */
public class DataObjectVo2 {
	/**
	 * extendMap stays raw JSON text here. It is parsed where the sub rows are filtered.
	 */
	private String saveMode, bizId, boCode, extendMap;
	/**
	 * Boxed, so a request without a version leaves it null.
	 */
	private Integer boVersion;

	public String getSaveMode() { return saveMode; }
	public void setSaveMode(String saveMode) { this.saveMode = saveMode; }
	public String getBizId() { return bizId; }
	public void setBizId(String bizId) { this.bizId = bizId; }
	public String getBoCode() { return boCode; }
	public void setBoCode(String boCode) { this.boCode = boCode; }
	public String getExtendMap() { return extendMap; }
	public void setExtendMap(String extendMap) { this.extendMap = extendMap; }
	public Integer getBoVersion() { return boVersion; }
	public void setBoVersion(Integer boVersion) { this.boVersion = boVersion; }
}
