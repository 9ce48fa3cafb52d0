/*
 * Reads table and column metadata from information_schema for the schema of the current
 * connection, so the data source routed for this thread decides the database; table lists are
 * sorted and paged through QuerySupport.
 */
package com.lc.ibps.base.db.table.base;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.db.model.ColumnRowMapper;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.util.QuerySupport;
import com.lc.ibps.base.framework.table.model.Table;

/** Table meta of MariaDB / MySQL over information_schema (schema of the current connection). */
@Component
public class MariaDbTableMeta extends BaseTableMeta {
	/**
	 * NAME_ maps to the table's name through ColumnRowMapper; LEN_ exists to sort shorter names
	 * first.
	 */
	private static final String TABLES = "SELECT TABLE_NAME NAME_, TABLE_COMMENT COMMENT_, LENGTH(TABLE_NAME) LEN_ FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME LIKE ?";
	@Autowired
	private JdbcTemplate jdbc;

	@Override
	public boolean isTableExist(String tableName) {
		Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?", Integer.class, tableName);
		return n != null && n > 0;
	}

	@Override
	public List<Table> getTableModelByName(boolean withColumns, String tableName, Page page) {
		DefaultQueryFilter filter = DefaultQueryFilter.build();
		// Shortest name first, then alphabetical, so searching user lists user before user_role
		// and an exact name comes first.
		filter.addFieldSort("LEN_", "ASC");
		filter.addFieldSort("NAME_", "ASC");
		filter.setPage(page);
		// Null searches every table; otherwise any name containing the text matches.
		List<Table> list = QuerySupport.query(jdbc, TABLES, Arrays.asList("%" + (tableName == null ? "" : tableName) + "%"), filter, new ColumnRowMapper<>(Table.class));
		if (withColumns) {
			list.forEach(t -> t.setColumns(columns(t.getName())));
		}
		return list;
	}

	@Override
	public List<Table> getTableModelByName(String tableName) {
		return getTableModelByName(true, tableName, null);
	}

	@Override
	public Table getTableByName(String tableName) {
		// Reuses the same select with = in place of LIKE for an exact lookup.
		List<Table> list = QuerySupport.query(jdbc, TABLES.replace("LIKE", "="), Arrays.asList(tableName), null, new ColumnRowMapper<>(Table.class));
		if (list.isEmpty()) {
			return null;
		}
		list.get(0).setColumns(columns(tableName));
		return list.get(0);
	}

	private List<Table.Column> columns(String tableName) {
		return jdbc.query("SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE, COLUMN_KEY, COLUMN_COMMENT"
				+ " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? ORDER BY ORDINAL_POSITION", (rs, i) -> {
			Table.Column c = new Table.Column();
			c.setName(rs.getString(1));
			String t = rs.getString(2).toLowerCase();
			// Checks run in order: char types give varchar, text or blob clob, date or time date,
			// numeric names number, else varchar; so tinytext is clob and datetime is date.
			c.setColumnType(t.contains("char") ? "varchar" : t.contains("text") || t.contains("blob") ? "clob"
					: t.contains("date") || t.contains("time") ? "date" : t.matches(".*(int|dec|num|double|float|real).*") ? "number" : "varchar");
			// LONGTEXT's length 4294967295 overflows int, so lengths are capped at
			// Integer.MAX_VALUE; null stays null.
			c.setCharLen(rs.getObject(3) == null ? null : (int) Math.min(rs.getLong(3), Integer.MAX_VALUE));
			c.setIntLen(rs.getObject(4) == null ? null : rs.getInt(4));
			c.setDecimalLen(rs.getObject(5) == null ? null : rs.getInt(5));
			c.setIsNull("YES".equals(rs.getString(6)));
			c.setIsPk("PRI".equals(rs.getString(7)));
			c.setComment(rs.getString(8));
			return c;
		}, tableName);
	}
}
