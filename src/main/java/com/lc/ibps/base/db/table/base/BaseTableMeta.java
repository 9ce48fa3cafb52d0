package com.lc.ibps.base.db.table.base;

import java.util.List;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.table.model.Table;

/** Reads the tables of the current data source (the alias set on this thread). */
public abstract class BaseTableMeta {
	/** Routes this thread's queries to the data source; a blank alias keeps the default. */
	public void setCurrentAlias(String dsAlias) {
		// A null or blank alias leaves whatever this thread already routes to; it does not clear
		// it.
		if (dsAlias != null && !dsAlias.trim().isEmpty()) {
			// The type stays null, so DbUtil.getCurDBtype reports "mysql".
			DbContextHolder.setDataSource(dsAlias, null);
		}
	}

	/**
	 * Pair each setCurrentAlias with this call, since the alias otherwise stays on the thread.
	 */
	public void removeCurrentAlias() {
		DbContextHolder.clearDataSource();
	}

	public abstract boolean isTableExist(String tableName);

	/** Tables whose name contains tableName (closest first), paged; with columns when withColumns. */
	public abstract List<Table> getTableModelByName(boolean withColumns, String tableName, Page page);

	/** Tables whose name contains tableName (closest first), with their columns. */
	public abstract List<Table> getTableModelByName(String tableName);

	/** The table of exactly this name with its columns. */
	public abstract Table getTableByName(String tableName);
}
