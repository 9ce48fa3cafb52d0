/*
 * A plain mutable bean for one key-value pair of an APIRequest.
 */
package com.lc.ibps.cloud.entity;

/** One request parameter: key and value. */
public class APIRequestParameter {
	private String key;
	private String value;

	public APIRequestParameter() {
	}

	public APIRequestParameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Prints key=value and shows a missing key or value as null.
		return key + "=" + value;
	}
}
