/*
 * Carries a query's parameters, requested page and sorts. Duplicate keys stay in the parameter
 * list, and both lookups take the first occurrence of a key.
 */
package com.lc.ibps.cloud.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

/** A query request body: parameters, page and sorts. */
public class APIRequest {
	private List<APIRequestParameter> parameters = new ArrayList<>();
	/**
	 * Null when the body has no page; GenericProvider then builds a filter without paging.
	 */
	private APIRequestPage requestPage;
	private List<APIRequestSorter> sorts = new ArrayList<>();

	public List<APIRequestParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<APIRequestParameter> parameters) {
		this.parameters = parameters;
	}

	public APIRequestPage getRequestPage() {
		return requestPage;
	}

	public void setRequestPage(APIRequestPage requestPage) {
		this.requestPage = requestPage;
	}

	public List<APIRequestSorter> getSorts() {
		return sorts;
	}

	public void setSorts(List<APIRequestSorter> sorts) {
		this.sorts = sorts;
	}

	public void addParameters(String key, String value) {
		// The setter may have stored null, so the list is recreated before adding.
		if (parameters == null) {
			parameters = new ArrayList<>();
		}
		parameters.add(new APIRequestParameter(key, value));
	}

	/** Value of the first parameter with this key, or null. */
	public String getParameter(String key) {
		if (parameters != null) {
			for (APIRequestParameter p : parameters) {
				// Calling equals on key skips parameters with a null key, but a null key argument
				// throws.
				if (key.equals(p.getKey())) {
					return p.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Kept out of JSON so this derived map is not written as a property.
	 */
	@JsonIgnore
	public Map<String, String> getParameterMap() {
		Map<String, String> map = new LinkedHashMap<>();
		if (parameters != null) {
			for (APIRequestParameter p : parameters) {
				// putIfAbsent keeps the first value: a=1 then a=2 gives {a=1}. A first value of
				// null counts as absent, so a=null then a=2 gives {a=2}, unlike getParameter.
				map.putIfAbsent(p.getKey(), p.getValue());
			}
		}
		return map;
	}
}
