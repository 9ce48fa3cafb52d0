package com.lc.ibps.form.data.persistence.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** One entry of a data template's "templates" JSON (keys kept as they come, filter_conditions as a property). */
public class DataTemplateTplPo {
	/**
	 * Every key is kept in arrival order and written back unchanged, so unknown keys survive a
	 * round trip.
	 */
	private final Map<String, Object> props = new LinkedHashMap<>();

	@JsonAnyGetter
	public Map<String, Object> getProps() { return props; }

	@JsonAnySetter
	public void set(String name, Object value) { props.put(name, value); }

	/**
	 * Ignored by Jackson so filter_conditions is written only once, from props.
	 */
	@JsonIgnore
	public Object getFilterConditions() { return props.get("filter_conditions"); }

	@JsonIgnore
	public void setFilterConditions(Object filterConditions) { props.put("filter_conditions", filterConditions); }
}
