/*
 * Collects what QuerySupport needs for one query: conditions in a root AND group, sort columns in
 * order and an optional page, plus named params that callers such as DefaultDataSource read
 * directly. Conditions added here always join with AND; for OR, build a DefaultFieldLogic group
 * and add it.
 */
package com.lc.ibps.base.db.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;

/** The QueryFilter: a root AND group, params, sorts and a page. */
public class DefaultQueryFilter implements QueryFilter {
	private final DefaultFieldLogic fieldLogic = new DefaultFieldLogic(FieldRelation.AND);
	private final Map<String, Object> params = new HashMap<>();
	/**
	 * Insertion order is kept, so the first sort added becomes the primary ORDER BY key.
	 */
	private final Map<String, String> sorts = new LinkedHashMap<>();
	private Page page;

	public static DefaultQueryFilter build() {
		return new DefaultQueryFilter();
	}

	@Override
	public void addFilter(String name, Object value, QueryOP op) {
		fieldLogic.addFilterWithRealValue(name, name, value, value, op, FieldRelation.AND);
	}

	@Override
	public void addFilterWithRealValue(String name, Object value, Object realValue, QueryOP op) {
		fieldLogic.addFilterWithRealValue(name, name, value, realValue, op, FieldRelation.AND);
	}

	@Override
	public void addGroup(DefaultFieldLogic group) {
		fieldLogic.addGroup(group);
	}

	@Override
	public void removeFilter(String name) {
		fieldLogic.removeFilter(name);
	}

	@Override
	public void addParamsFilter(String key, Object value) {
		params.put(key, value);
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public void addFieldSort(String field, String direction) {
		// Field names are checked; any direction other than DESC in any case, null included, sorts
		// ASC. Re-adding a field replaces its direction but keeps its position.
		sorts.put(DefaultFieldLogic.checkIdent(field), "DESC".equalsIgnoreCase(direction) ? "DESC" : "ASC");
	}

	@Override
	public Map<String, String> getFieldSorts() {
		return sorts;
	}

	@Override
	public DefaultFieldLogic getFieldLogic() {
		return fieldLogic;
	}

	@Override
	public Page getPage() {
		return page;
	}

	@Override
	public void setPage(Page page) {
		this.page = page;
	}
}
