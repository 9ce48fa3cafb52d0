/*
 * Reads attributes from IBPS_BO_ATTR through one helper that filters on a single column and sorts
 * by SN_ ascending, so a definition's attributes come back in their stored order.
 */
package com.lc.ibps.base.bo.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.repository.BoAttributeRepository;
import com.lc.ibps.base.db.model.ColumnRowMapper;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.util.QuerySupport;

/** BO attributes (IBPS_BO_ATTR) over JdbcTemplate. */
@Repository
public class BoAttributeRepositoryImpl implements BoAttributeRepository {
	@Autowired
	private JdbcTemplate jdbc;

	private List<BoAttributePo> list(String col, String value) {
		DefaultQueryFilter f = DefaultQueryFilter.build();
		f.addFieldSort("SN_", "ASC");
		// The column name is joined into the SQL text, so only the fixed names used in this class
		// belong here; the value is a bound parameter.
		return QuerySupport.query(jdbc, "SELECT * FROM IBPS_BO_ATTR WHERE " + col + "=?", new ArrayList<>(Arrays.asList(value)), f, new ColumnRowMapper<>(BoAttributePo.class));
	}

	@Override
	public BoAttributePo get(String id) {
		List<BoAttributePo> l = list("ID_", id);
		// Takes the first row; an unknown id gives null.
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public List<BoAttributePo> findByDefId(String defId) {
		return list("DEF_ID_", defId);
	}
}
