/*
 * A sort entry with no checks; the field and order are passed on as given.
 */
package com.lc.ibps.cloud.entity;

/** One sort: field (column) and order (ASC/DESC). */
public class APIRequestSorter {
	private String field;
	/**
	 * Stays ASC unless an order is set.
	 */
	private String order = "ASC";

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}
}
