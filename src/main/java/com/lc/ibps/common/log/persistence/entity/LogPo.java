/*
 * Mutable bean for one audit log entry. LogUtils.LogBuilder fills it, and LogUtils.saveLog binds
 * its getters in a fixed order to the ten columns of the insert. Every field starts null and
 * nothing is checked, so any value left unset is written as a null column.
 */
package com.lc.ibps.common.log.persistence.entity;

import java.util.Date;

/** Audit log row (table IBPS_COMMON_LOG). */
public class LogPo {
	private String id, bizKey, type, op, moduleCode, ip, userId, account, uri;
	/**
	 * LogBuilder.build sets this once, when the entry is built rather than when it is saved.
	 */
	private Date createTime;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getBizKey() { return bizKey; }
	public void setBizKey(String bizKey) { this.bizKey = bizKey; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getOp() { return op; }
	public void setOp(String op) { this.op = op; }
	public String getModuleCode() { return moduleCode; }
	public void setModuleCode(String moduleCode) { this.moduleCode = moduleCode; }
	public String getIp() { return ip; }
	public void setIp(String ip) { this.ip = ip; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getUri() { return uri; }
	public void setUri(String uri) { this.uri = uri; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
