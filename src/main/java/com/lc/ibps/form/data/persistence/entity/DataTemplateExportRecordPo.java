/*
 * Plain getter/setter bean for one export record with no logic or defaults.
 */
package com.lc.ibps.form.data.persistence.entity;

import java.util.Date;

/** One export of a data template's rows (table IBPS_FORM_DATA_EXPORT_REC). */
public class DataTemplateExportRecordPo {
	/**
	 * Seven text fields share one declaration; status and action are free text with no allowed
	 * values enforced here.
	 */
	private String id, dataTemplateKey, instanceKey, status, action, ext, cause;
	/**
	 * completeTime stays null until a caller sets it.
	 */
	private Date createTime, completeTime;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getDataTemplateKey() { return dataTemplateKey; }
	public void setDataTemplateKey(String dataTemplateKey) { this.dataTemplateKey = dataTemplateKey; }
	public String getInstanceKey() { return instanceKey; }
	public void setInstanceKey(String instanceKey) { this.instanceKey = instanceKey; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getExt() { return ext; }
	public void setExt(String ext) { this.ext = ext; }
	public String getCause() { return cause; }
	public void setCause(String cause) { this.cause = cause; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public Date getCompleteTime() { return completeTime; }
	public void setCompleteTime(Date completeTime) { this.completeTime = completeTime; }
}
