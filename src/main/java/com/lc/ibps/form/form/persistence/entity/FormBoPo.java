/*
 * Plain holder for one row of a form's BO binding: the form key plus the bound BO's id and code,
 * filled column by column by ColumnRowMapper.
 */
package com.lc.ibps.form.form.persistence.entity;

/** Binding of a form (by key) to its BO definition. */
public class FormBoPo {
	private String id, formKey, boId, boCode;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getFormKey() { return formKey; }
	public void setFormKey(String formKey) { this.formKey = formKey; }
	public String getBoId() { return boId; }
	public void setBoId(String boId) { this.boId = boId; }
	public String getBoCode() { return boCode; }
	public void setBoCode(String boCode) { this.boCode = boCode; }
}
