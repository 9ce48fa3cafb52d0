/*
 * Mutable bean carrying one data source's alias, name, database type, JDBC url, credentials,
 * status and default flag, filled by setters and read through getters.
 */
package com.lc.ibps.base.datasource.config.entity;

/** A configured data source. */
public class DataSourceVo {
	private String alias, name, dbType, url, userName, password, status;
	/**
	 * Exposed as getIsDefault and setIsDefault rather than isDefault, so bean tools see a property
	 * named isDefault.
	 */
	private boolean isDefault;

	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDbType() { return dbType; }
	public void setDbType(String dbType) { this.dbType = dbType; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	/**
	 * The password is held as given; DataSourceXmlUtil clears it by setting null before a list is
	 * returned.
	 */
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public boolean getIsDefault() { return isDefault; }
	public void setIsDefault(boolean isDefault) { this.isDefault = isDefault; }
}
