package com.lc.ibps.api.form.sql.model;

/** Tree settings of a data template: id, parent id and name columns, root pid (or its script) and root label. */
public class TreeDisplayField {
	private String idKey;
	private String pidKey;
	private String nameKey;
	/**
	 * When true, rootPid holds a script to evaluate, not a literal parent id.
	 */
	private boolean script;
	private String rootPid;
	private String rootLabel;

	public String getIdKey() {
		return idKey;
	}

	public void setIdKey(String idKey) {
		this.idKey = idKey;
	}

	public String getPidKey() {
		return pidKey;
	}

	public void setPidKey(String pidKey) {
		this.pidKey = pidKey;
	}

	public String getNameKey() {
		return nameKey;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public boolean isScript() {
		return script;
	}

	/**
	 * A Boolean parameter lets a missing (null) flag read as false.
	 */
	public void setScript(Boolean script) {
		this.script = Boolean.TRUE.equals(script);
	}

	public String getRootPid() {
		return rootPid;
	}

	public void setRootPid(String rootPid) {
		this.rootPid = rootPid;
	}

	public String getRootLabel() {
		return rootLabel;
	}

	public void setRootLabel(String rootLabel) {
		this.rootLabel = rootLabel;
	}
}
