/*
 * Pairs a list of rows with its PageResult for a JSON answer; unlike PageList, it is not itself a
 * list.
 */
package com.lc.ibps.cloud.entity;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.base.framework.page.PageResult;

/** A page of rows for JSON: {"dataResult":[..],"pageResult":{page,limit,totalCount}}. */
public class APIPageList<T> {
	/**
	 * Empty by default, but the two-argument constructor stores whatever it is given, including
	 * null.
	 */
	private List<T> dataResult = new ArrayList<>();
	/**
	 * Null after the no-arg constructor until it is set.
	 */
	private PageResult pageResult;

	public APIPageList() {
	}

	public APIPageList(List<T> dataResult, PageResult pageResult) {
		this.dataResult = dataResult;
		this.pageResult = pageResult;
	}

	public List<T> getDataResult() {
		return dataResult;
	}

	public void setDataResult(List<T> dataResult) {
		this.dataResult = dataResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
