/*
 * Plain bean for a form definition row. getByFormKey fills formBo from a separate binding query,
 * so formBo is null when no binding row exists; findByBoIds never sets it, so those results carry
 * a null formBo.
 */
package com.lc.ibps.form.form.persistence.entity;

import com.lc.ibps.api.form.model.IFormDef;

/** A form definition; attrs is the JSON of its extended attributes, formBo its BO binding. */
public class FormDefPo implements IFormDef {
	private String id, key, name, formType, attrs;
	private FormBoPo formBo;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFormType() { return formType; }
	public void setFormType(String formType) { this.formType = formType; }
	public String getAttrs() { return attrs; }
	public void setAttrs(String attrs) { this.attrs = attrs; }
	public FormBoPo getFormBo() { return formBo; }
	public void setFormBo(FormBoPo formBo) { this.formBo = formBo; }
}
