/*
 * Reads export records with JdbcTemplate, handing the base SQL and the caller's filter to
 * QuerySupport and mapping each row's columns onto the record bean with ColumnRowMapper.
 */
package com.lc.ibps.form.data.repository.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.db.model.ColumnRowMapper;
import com.lc.ibps.base.db.util.QuerySupport;
import com.lc.ibps.form.data.persistence.entity.DataTemplateExportRecordPo;
import com.lc.ibps.form.data.repository.DataTemplateExportRecordRepository;

/** Export records over JdbcTemplate. */
@Repository
public class DataTemplateExportRecordRepositoryImpl implements DataTemplateExportRecordRepository {
	/**
	 * Package-private so other classes in this package can use the same table name.
	 */
	static final String TABLE = "IBPS_FORM_DATA_EXPORT_REC";
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Override
	public List<DataTemplateExportRecordPo> query(QueryFilter queryFilter) {
		// The base SQL has no WHERE and no parameters, so every condition comes from queryFilter
		// through QuerySupport, starting from an empty mutable argument list.
		return QuerySupport.query(jdbcTemplate, "SELECT * FROM " + TABLE, new ArrayList<>(), queryFilter,
				new ColumnRowMapper<>(DataTemplateExportRecordPo.class));
	}
}
