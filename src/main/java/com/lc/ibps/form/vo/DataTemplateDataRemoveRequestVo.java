/*
 * Carries the form key and the ids of the rows to remove. The constructor stores the given array
 * itself, so later changes to that array show through.
 */
package com.lc.ibps.form.vo;

/** Request to remove rows of a form's BO. */
public class DataTemplateDataRemoveRequestVo {
	private String formKey;
	private String[] ids;

	public DataTemplateDataRemoveRequestVo() {
	}

	public DataTemplateDataRemoveRequestVo(String formKey, String[] ids) {
		this.formKey = formKey;
		this.ids = ids;
	}

	public String getFormKey() { return formKey; }
	public void setFormKey(String formKey) { this.formKey = formKey; }
	public String[] getIds() { return ids; }
	public void setIds(String[] ids) { this.ids = ids; }
}
