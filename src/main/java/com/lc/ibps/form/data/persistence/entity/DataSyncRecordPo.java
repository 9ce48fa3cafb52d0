/*
 * Plain getter/setter bean for one sync record with no logic; values are stored as given, with no
 * validation or defaults.
 */
package com.lc.ibps.form.data.persistence.entity;

/** A failed (status N) MongoDB-to-table sync of one BO data object; table IBPS_DATA_SYNC_RECORD. */
public class DataSyncRecordPo {
	private String id;
	private String boCode;
	private String boName;
	/**
	 * Integer rather than int, so an unset version stays null instead of zero.
	 */
	private Integer boVersion;
	private String syncType;
	private String dataId;
	/**
	 * The data object is kept as text; nothing here parses or checks it.
	 */
	private String data;
	private String cause;
	private String status;
	private String createBy;
	/**
	 * Fully qualified because the file imports nothing.
	 */
	private java.util.Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBoCode() {
		return boCode;
	}

	public void setBoCode(String boCode) {
		this.boCode = boCode;
	}

	public String getBoName() {
		return boName;
	}

	public void setBoName(String boName) {
		this.boName = boName;
	}

	public Integer getBoVersion() {
		return boVersion;
	}

	public void setBoVersion(Integer boVersion) {
		this.boVersion = boVersion;
	}

	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public java.util.Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(java.util.Date createTime) {
		this.createTime = createTime;
	}
}
