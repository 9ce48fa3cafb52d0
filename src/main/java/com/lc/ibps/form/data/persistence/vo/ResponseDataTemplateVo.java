/*
 * Carries what one template query needs; every field is fixed at construction except
 * requestParams, which is set afterwards.
 */
package com.lc.ibps.form.data.persistence.vo;

import java.util.Map;

import com.lc.ibps.api.base.query.QueryFilter;

/** A template's response data with the request's filter, condition key and Q^ parameters, to be run as a query. */
public class ResponseDataTemplateVo {
	private QueryFilter queryFilter;
	private String filterConditionKey;
	private Map<String, Object> responseData;
	/**
	 * Null until setRequestParams; read only when a param rule finds no value in the template's
	 * dynamic_params.
	 */
	private Map<String, Object> requestParams;

	/**
	 * With no condition key, the query uses the first filter condition.
	 */
	public ResponseDataTemplateVo(QueryFilter queryFilter, Map<String, Object> responseData) {
		this(queryFilter, null, responseData);
	}

	public ResponseDataTemplateVo(QueryFilter queryFilter, String filterConditionKey, Map<String, Object> responseData) {
		this.queryFilter = queryFilter;
		this.filterConditionKey = filterConditionKey;
		this.responseData = responseData;
	}

	public QueryFilter getQueryFilter() {
		return queryFilter;
	}

	public String getFilterConditionKey() {
		return filterConditionKey;
	}

	public Map<String, Object> getResponseData() {
		return responseData;
	}

	public Map<String, Object> getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(Map<String, Object> requestParams) {
		this.requestParams = requestParams;
	}
}
