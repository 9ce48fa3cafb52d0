/*
 * Looks up datasets in IBPS_DATASET by key with one IN query; getByKey runs trans on a one-element
 * list and takes its first row.
 */
package com.lc.ibps.form.data.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.model.ColumnRowMapper;
import com.lc.ibps.form.data.persistence.entity.DatasetPo;
import com.lc.ibps.form.data.repository.DatasetRepository;
import com.lc.ibps.base.db.util.QuerySupport;

/** JDBC dataset repository over IBPS_DATASET. */
@Repository
public class DatasetRepositoryImpl implements DatasetRepository {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Override
	public List<DatasetPo> trans(List<String> datasetKeys) {
		// The list is copied so that removing null does not touch the caller's list; getByKey
		// passes an immutable singleton. A list left empty returns a new empty list without SQL.
		List<String> keys = new ArrayList<>(datasetKeys);
		keys.remove(null);
		if (keys.isEmpty()) {
			return new ArrayList<>();
		}
		String sql = "SELECT * FROM IBPS_DATASET WHERE KEY_ IN (" + QuerySupport.marks(keys.size()) + ")";
		return jdbcTemplate.query(sql, new ColumnRowMapper<>(DatasetPo.class), keys.toArray());
	}

	@Override
	public DatasetPo getByKey(String key) {
		// A null key leaves trans an empty list, so the result is null without a query; of several
		// matching rows only the first is returned.
		List<DatasetPo> list = trans(Collections.singletonList(key));
		return list.isEmpty() ? null : list.get(0);
	}
}
