package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

/** Database type of the current data source. */
public final class DbUtil {
	private DbUtil() {
	}

	/** The type set with the current alias, else "mysql" (the default data source is MariaDB). */
	public static String getCurDBtype() {
		String t = DbContextHolder.getDbType();
		// Also returns "mysql" when an alias was set with a null type, as
		// BaseTableMeta.setCurrentAlias does.
		return t == null ? "mysql" : t;
	}
}
