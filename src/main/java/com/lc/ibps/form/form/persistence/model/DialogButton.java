/*
 * Jackson-bound bean for one dialog button: its code, type, target BO id and field mappings.
 * Unknown JSON properties are ignored instead of failing the read, and the class is Serializable
 * with a fixed serialVersionUID.
 */
package com.lc.ibps.form.form.persistence.model;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A dialog button of a data template that appends chosen rows into a BO. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DialogButton implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * button_type keeps its underscore, so Jackson maps the JSON property of that exact name
	 * through getButton_type and setButton_type.
	 */
	private String code, button_type, boId;
	private List<DialogButtonMappingField> mappingFields;

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getButton_type() { return button_type; }
	public void setButton_type(String button_type) { this.button_type = button_type; }
	public String getBoId() { return boId; }
	public void setBoId(String boId) { this.boId = boId; }
	public List<DialogButtonMappingField> getMappingFields() { return mappingFields; }
	public void setMappingFields(List<DialogButtonMappingField> mappingFields) { this.mappingFields = mappingFields; }
}
