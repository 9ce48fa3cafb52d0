/*
 * A plain serializable bean holding the paging numbers of one query, with no checks in its
 * setters; the only derived value is the page count.
 */
package com.lc.ibps.base.framework.page;

import java.io.Serializable;

/** Page number, page size (limit) and total row count of a paged query. */
public class PageResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private int page;
	private int limit;
	private int totalCount;

	public PageResult() {
	}

	public PageResult(int page, int limit, int totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * Ceiling division: a totalCount of 41 with a limit of 20 gives (41 + 19) / 20 = 3; a limit of
	 * zero or less gives 0 instead of dividing by zero.
	 */
	public int getTotalPages() {
		return limit <= 0 ? 0 : (totalCount + limit - 1) / limit;
	}
}
