/*
 * An ArrayList that also carries the PageResult of the query it came from, so one return value
 * holds both rows and paging numbers.
 */
package com.lc.ibps.base.framework.page;

import java.util.ArrayList;
import java.util.Collection;

/** A list holding one page of rows and its PageResult. */
public class PageList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;
	/**
	 * Null after the no-arg constructor until setPageResult is called.
	 */
	private PageResult pageResult;

	public PageList() {
	}

	public PageList(Collection<? extends E> c, PageResult pageResult) {
		super(c);
		this.pageResult = pageResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
