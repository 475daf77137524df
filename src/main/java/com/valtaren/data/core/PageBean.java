/*
 * Holds one page of a paged query: the page number and size asked for, the row count over all
 * pages and the rows of this page. All values are set by the caller through plain setters.
 */
package com.valtaren.data.core;

import java.util.List;

/**
 * One page of results: page counts from 1, total is the row count over all pages.
 */
public class PageBean<T> {
	/**
	 * Defaults of 1 and 10 stand when the caller sets neither.
	 */
	private int page = 1;
	private int pageSize = 10;
	private int total;
	private List<T> list;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
