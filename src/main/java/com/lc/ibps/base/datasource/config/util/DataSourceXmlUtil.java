package com.lc.ibps.base.datasource.config.util;

import java.util.List;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/** Data-source helpers. */
public class DataSourceXmlUtil {
	/** Drops the passwords before the list leaves the service. */
	public static List<DataSourceVo> removeSensitiveAttibutes(List<DataSourceVo> list) {
		if (list != null) {
			// Changes the given objects in place and returns the same list. Null in gives null
			// out.
			list.forEach(d -> d.setPassword(null));
		}
		return list;
	}
}
