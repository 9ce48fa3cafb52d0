package com.lc.ibps.base.datasource.config;

import java.util.List;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/** The configured data sources. */
public interface IDataSource {
	/** Data sources matching the filter's params (STATUS). */
	List<DataSourceVo> findDataSources(QueryFilter queryFilter);
}
