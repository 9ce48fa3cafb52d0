package com.lc.ibps.base.datasource.dynamic;

/** The data source alias (and its db type) the current thread uses; none means the default. */
public final class DbContextHolder {
	private static final ThreadLocal<String[]> CURRENT = new ThreadLocal<>();

	private DbContextHolder() {
	}

	public static void setDataSource(String dsAlias, String dbType) {
		// Alias and type are stored together, so they always change as a pair. A null type is
		// allowed and makes getDbType return null.
		CURRENT.set(new String[] { dsAlias, dbType });
	}

	public static String getDataSource() {
		String[] c = CURRENT.get();
		return c == null ? null : c[0];
	}

	public static String getDbType() {
		String[] c = CURRENT.get();
		return c == null ? null : c[1];
	}

	/**
	 * Call this when the work ends, e.g. in finally; otherwise a pooled thread keeps routing to
	 * this alias.
	 */
	public static void clearDataSource() {
		CURRENT.remove();
	}
}
