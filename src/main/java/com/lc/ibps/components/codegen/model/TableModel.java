package com.lc.ibps.components.codegen.model;

/** A code-generator table configuration that refers to a BO. */
public class TableModel {
	/**
	 * The table name is stored exactly as given, with no check or trimming.
	 */
	private String tableName;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
