/*
 * Mutable page request with a 1-based page number and a size, defaulting to page 1 of 20 rows.
 */
package com.lc.ibps.base.db.mybatis.domain;

import com.lc.ibps.api.base.page.Page;

/** A plain page request. */
public class DefaultPage implements Page {
	private int pageNo;
	private int pageSize;

	public DefaultPage() {
		this(1, 20);
	}

	/**
	 * Values are stored unchecked; QuerySupport raises anything below 1 to 1.
	 */
	public DefaultPage(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	@Override
	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
