package com.lc.ibps.cloud.entity;

/** The page asked for: 1-based page number and rows per page. */
public class APIRequestPage {
	/**
	 * These apply when the JSON omits a field. GenericProvider also treats values below 1 as these
	 * defaults.
	 */
	private int pageNo = 1;
	private int limit = 20;

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
