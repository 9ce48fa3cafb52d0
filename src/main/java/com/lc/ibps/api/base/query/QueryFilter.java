package com.lc.ibps.api.base.query;

import java.util.Map;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.db.model.DefaultFieldLogic;

/** Query conditions (AND/OR groups), extra params, sorts and a page; turned into SQL by QuerySupport. */
public interface QueryFilter {
	void addFilter(String name, Object value, QueryOP op);

	void addFilterWithRealValue(String name, Object value, Object realValue, QueryOP op);

	void addGroup(DefaultFieldLogic group);

	void removeFilter(String name);

	void addParamsFilter(String key, Object value);

	Map<String, Object> getParams();

	/**
	 * Sort priority follows call order; the first field added sorts first.
	 */
	void addFieldSort(String field, String direction);

	/** Column -> ASC/DESC, in order. */
	Map<String, String> getFieldSorts();

	DefaultFieldLogic getFieldLogic();

	Page getPage();

	void setPage(Page page);
}
