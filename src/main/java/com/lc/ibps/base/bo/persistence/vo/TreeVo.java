/*
 * Holds one node of a flat BO tree list. parentId links a sub BO node to its BO's id, and the top
 * node carries the root id given by the caller.
 */
package com.lc.ibps.base.bo.persistence.vo;

/** A node of a BO tree: the BO or one of its sub BOs. */
public class TreeVo {
	private String id;
	private String parentId;
	private String code;
	private String name;

	public TreeVo() {
	}

	public TreeVo(String id, String parentId, String code, String name) {
		this.id = id;
		this.parentId = parentId;
		this.code = code;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
