/*
 * Cuts one page out of a list already in memory and passes totalCount through unchanged.
 */
package com.lc.ibps.base.framework.utils;

import java.util.List;

import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

/** Pages a full list in memory. */
public final class PageUtil {
	private PageUtil() {
	}

	public static <T> List<T> buildList(List<T> list, int pageNo, int pageSize, int totalCount) {
		// A page or size below 1 is raised to 1, and a null list counts as empty.
		int size = Math.max(pageSize, 1), no = Math.max(pageNo, 1), n = list == null ? 0 : list.size();
		// Both bounds are clamped to the list size. With 5 rows and size 3, page 2 gives 3..5 and
		// page 3 gives 5..5, an empty page.
		int from = Math.min((no - 1) * size, n), to = Math.min(from + size, n);
		return new PageList<>(n == 0 ? List.of() : list.subList(from, to), new PageResult(no, size, totalCount));
	}
}
