/*
 * Plain request bean holding a form key, BO code, primary key, data, version and a draft flag,
 * with no checks. draft is a primitive boolean, so it reads false whenever it is never set.
 */
package com.lc.ibps.form.vo;

/** Request to save form data through a data template. */
public class DataTemplateRequestVo {
	private String formKey, boCode, pk, data, version;
	private boolean draft;

	public String getFormKey() { return formKey; }
	public void setFormKey(String formKey) { this.formKey = formKey; }
	public String getBoCode() { return boCode; }
	public void setBoCode(String boCode) { this.boCode = boCode; }
	public String getPk() { return pk; }
	public void setPk(String pk) { this.pk = pk; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public boolean isDraft() { return draft; }
	public void setDraft(boolean draft) { this.draft = draft; }
}
