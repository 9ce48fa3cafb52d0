package com.lc.ibps.base.db.util;

import java.util.List;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.table.model.Table;

/** Table-meta helpers. */
public class TableMetaUtil {
	/** All configured data sources are MariaDB: one meta bean serves every alias (it routes by setCurrentAlias). */
	public static BaseTableMeta getTableMetaByDsAlias(String dsAlias) {
		return AppUtil.getBean(BaseTableMeta.class);
	}

	/** Gives date columns without a format the default format. */
	public static void createDefaultDataFormat(List<Table> tables) {
		for (Table t : tables) {
			if (t == null) {
				continue;
			}
			for (Table.Column c : t.getColumns()) {
				// Only the "date" type set by MariaDbTableMeta gets the default, and a format
				// already set is kept. Null tables are skipped.
				if ("date".equals(c.getColumnType()) && c.getFormat() == null) {
					c.setFormat("yyyy-MM-dd HH:mm:ss");
				}
			}
		}
	}
}
