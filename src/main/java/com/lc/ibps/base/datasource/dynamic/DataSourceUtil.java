package com.lc.ibps.base.datasource.dynamic;

/** Names of the routed data sources. */
public final class DataSourceUtil {
	/**
	 * DynamicDataSourceConfig registers the default target under this key, so routing lookups for
	 * this alias depend on it.
	 */
	public static final String DEFAULT_DS_ALIAS = "dataSource_Default";

	private DataSourceUtil() {
	}

	public static String getDefaultDsAlias() {
		return DEFAULT_DS_ALIAS;
	}
}
