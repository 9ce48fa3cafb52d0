/*
 * The response envelope: only a state of 200 counts as success, and any other code marks a
 * failure. Variables keep their insertion order.
 */
package com.lc.ibps.cloud.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.base.core.util.JacksonUtil;

/** The answer of every route: state (200 = success), message, cause, data and variables. */
public class APIResult<T> {
	public static final int SUCCESS = 200;
	/**
	 * A new result counts as a success until setState changes it.
	 */
	private int state = SUCCESS;
	private String message;
	private String cause;
	private T data;
	private Map<String, Object> variables = new LinkedHashMap<>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	/**
	 * Throws NullPointerException if setVariables stored null.
	 */
	public void addVariable(String key, Object value) {
		variables.put(key, value);
	}

	/**
	 * Left out of JSON so the two derived flags are not written next to state.
	 */
	@JsonIgnore
	public boolean isSuccess() {
		return state == SUCCESS;
	}

	@JsonIgnore
	public boolean isFailed() {
		return !isSuccess();
	}

	public String toJsonString() {
		return JacksonUtil.toJsonString(this);
	}
}
