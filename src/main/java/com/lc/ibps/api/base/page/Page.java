package com.lc.ibps.api.base.page;

/** A page request: 1-based page number and page size. */
public interface Page {
	/**
	 * Page numbers start at 1, not 0.
	 */
	int getPageNo();

	int getPageSize();
}
