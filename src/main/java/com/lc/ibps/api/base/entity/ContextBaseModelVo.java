/*
 * A mutable bean of three strings, each null until its setter runs. It is Serializable with a
 * fixed serialVersionUID, so instances can be written out and read back while the set of fields
 * stays the same.
 */
package com.lc.ibps.api.base.entity;

import java.io.Serializable;

/** The caller's context (user, account, tenant), carried to other threads. */
public class ContextBaseModelVo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String userId;
	private String account;
	private String tenantId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
