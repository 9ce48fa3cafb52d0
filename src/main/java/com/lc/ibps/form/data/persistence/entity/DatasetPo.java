/*
 * Plain bean for a dataset with no logic; Jackson ignores unknown properties when reading it, and
 * its properties match the list DataTemplateXml exports.
 */
package com.lc.ibps.form.data.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A dataset: names the table (or view) a data template reads, its data source and key column. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetPo {
	private String id;
	private String key;
	private String name;
	private String type;
	/**
	 * Blank means queries run on the current data source; otherwise the query switches to this
	 * alias only for its duration.
	 */
	private String dsAlias;
	/**
	 * Must be non-blank for a query, which checks it as an identifier before putting it in SQL.
	 */
	private String tableName;
	private String pk;
	/**
	 * Kept as text; nothing here parses it.
	 */
	private String fields;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getDsAlias() { return dsAlias; }
	public void setDsAlias(String dsAlias) { this.dsAlias = dsAlias; }
	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public String getPk() { return pk; }
	public void setPk(String pk) { this.pk = pk; }
	public String getFields() { return fields; }
	public void setFields(String fields) { this.fields = fields; }
}
