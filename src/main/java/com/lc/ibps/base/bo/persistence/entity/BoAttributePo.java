/*
 * Describes one attribute of a BO and the column that stores it. Getters fill in defaults instead
 * of returning null: getDataType gives varchar, getIsNull gives Y, and getFieldName derives the
 * column from the code.
 */
package com.lc.ibps.base.bo.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A BO attribute: one column (getFieldName(), default CODE upper case + "_") of its BO's table; dataType varchar|number|date|clob. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BoAttributePo {
	private String id, defId, code, name, fieldName, dataType, isNull, format;
	private Integer attrLength, decimalLen, sn;

	public BoAttributePo() {
	}

	/**
	 * The name starts equal to the code; callers that have a label set it afterwards.
	 */
	public BoAttributePo(String code, String fieldName, String dataType, Integer attrLength) {
		this.code = code;
		this.name = code;
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.attrLength = attrLength;
	}

	/**
	 * Example: code userName with no field name gives USERNAME_. A blank or whitespace-only field
	 * name also falls back, and with no code the result is null.
	 */
	public String getFieldName() { return fieldName == null || fieldName.trim().isEmpty() ? (code == null ? null : code.toUpperCase() + "_") : fieldName; }
	public void setFieldName(String fieldName) { this.fieldName = fieldName; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getDefId() { return defId; }
	public void setDefId(String defId) { this.defId = defId; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDataType() { return dataType == null ? "varchar" : dataType; }
	public void setDataType(String dataType) { this.dataType = dataType; }
	public String getIsNull() { return isNull == null ? "Y" : isNull; }
	public void setIsNull(String isNull) { this.isNull = isNull; }
	public String getFormat() { return format; }
	public void setFormat(String format) { this.format = format; }
	public Integer getAttrLength() { return attrLength; }
	public void setAttrLength(Integer attrLength) { this.attrLength = attrLength; }
	public Integer getDecimalLen() { return decimalLen; }
	public void setDecimalLen(Integer decimalLen) { this.decimalLen = decimalLen; }
	public Integer getSn() { return sn; }
	public void setSn(Integer sn) { this.sn = sn; }
}
