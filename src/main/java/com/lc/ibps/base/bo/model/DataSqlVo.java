package com.lc.ibps.base.bo.model;

import java.util.List;
import java.util.Map;

/** Data objects of an upload with their SQL (statement -> argument rows). */
public class DataSqlVo {
	private List<DataObjectModel> models;
	/**
	 * Key is the SQL statement; value holds one Object[] of arguments per execution of that
	 * statement.
	 */
	private Map<String, List<Object[]>> sqls;

	public DataSqlVo(List<DataObjectModel> models, Map<String, List<Object[]>> sqls) {
		this.models = models;
		this.sqls = sqls;
	}

	public List<DataObjectModel> getModels() { return models; }
	public Map<String, List<Object[]>> getSqls() { return sqls; }
}
