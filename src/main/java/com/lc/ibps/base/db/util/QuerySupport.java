/*
 * Wraps a caller's SELECT as a derived table and appends the filter's WHERE, ORDER BY and paging,
 * binding values as parameters in SQL order; with a page it also counts the rows and returns a
 * PageList of rows and totals.
 */
package com.lc.ibps.base.db.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

/** Runs a SELECT wrapped with a QueryFilter's WHERE, ORDER BY and LIMIT; all values as ? parameters. */
public final class QuerySupport {
	private QuerySupport() {
	}

	/** "?,?,?" with n marks, for an IN list whose values are parameters. */
	public static String marks(int n) {
		// marks(3) gives ?,?,? and marks(0) an empty string.
		return String.join(",", Collections.nCopies(n, "?"));
	}

	public static <T> List<T> query(JdbcTemplate jdbc, String sql, List<Object> args, QueryFilter filter,
			RowMapper<T> mapper) {
		// Copied so filter values follow the caller's arguments in placeholder order without
		// changing the caller's list.
		List<Object> params = args == null ? new ArrayList<>() : new ArrayList<>(args);
		StringBuilder q = new StringBuilder("SELECT * FROM (").append(sql).append(") Q_");
		if (filter != null) {
			String where = filter.getFieldLogic().toSql(params);
			if (!where.isEmpty()) {
				q.append(" WHERE ").append(where);
			}
		}
		Page page = filter == null ? null : filter.getPage();
		// The count reuses the SQL before ORDER BY, which a count does not need.
		String base = q.toString();
		if (filter != null && !filter.getFieldSorts().isEmpty()) {
			q.append(" ORDER BY ");
			int i = 0;
			for (Map.Entry<String, String> e : filter.getFieldSorts().entrySet()) {
				q.append(i++ > 0 ? ", " : "").append(e.getKey()).append(' ').append(e.getValue());
			}
		}
		if (page == null) {
			return jdbc.query(q.toString(), mapper, params.toArray());
		}
		// Sizes and page numbers below 1 become 1; page 3 of size 20 skips (3-1)*20 = 40 rows.
		int size = Math.max(page.getPageSize(), 1), no = Math.max(page.getPageNo(), 1);
		// Runs before the offset and limit are added to params, so it binds only the WHERE values.
		Integer total = jdbc.queryForObject("SELECT COUNT(*) FROM (" + base + ") C_", Integer.class, params.toArray());
		params.add((no - 1) * size);
		params.add(size);
		List<T> rows = jdbc.query(q.append(" LIMIT ?,?").toString(), mapper, params.toArray());
		return new PageList<>(rows, new PageResult(no, size, total == null ? 0 : total));
	}

	public static List<Map<String, Object>> queryForMaps(JdbcTemplate jdbc, String sql, List<Object> args,
			QueryFilter filter) {
		return query(jdbc, sql, args, filter, new ColumnMapRowMapper());
	}
}
