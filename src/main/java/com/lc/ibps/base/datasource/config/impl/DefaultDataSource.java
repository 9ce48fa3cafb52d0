/*
 * Answers data-source queries with one entry built from the spring.datasource settings, marked
 * default and actived, returned unless the filter asks for another status.
 */
package com.lc.ibps.base.datasource.config.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;

/** The data source configured in the application settings (spring.datasource), always active. */
@Service
public class DefaultDataSource implements IDataSource {
	/**
	 * Each setting defaults to an empty string when unset, so the entry is still built without
	 * configuration.
	 */
	@Value("${spring.datasource.url:}")
	private String url;
	@Value("${spring.datasource.username:}")
	private String userName;
	@Value("${spring.datasource.password:}")
	private String password;
	@Value("${spring.application.name:default}")
	private String name;

	@Override
	public List<DataSourceVo> findDataSources(QueryFilter queryFilter) {
		DataSourceVo vo = new DataSourceVo();
		vo.setAlias(DataSourceUtil.getDefaultDsAlias());
		vo.setName(name);
		vo.setDbType("mariadb");
		vo.setUrl(url);
		vo.setUserName(userName);
		vo.setPassword(password);
		vo.setStatus("actived");
		vo.setIsDefault(true);
		List<DataSourceVo> list = new ArrayList<>();
		// Only the STATUS param filters: a null filter or no STATUS returns the entry, actived
		// returns it, and any other value such as disabled gives an empty list.
		Object status = queryFilter == null ? null : queryFilter.getParams().get("STATUS");
		if (status == null || status.equals(vo.getStatus())) {
			list.add(vo);
		}
		return list;
	}
}
