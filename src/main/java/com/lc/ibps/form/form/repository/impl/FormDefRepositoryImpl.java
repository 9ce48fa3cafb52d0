/*
 * Reads forms from IBPS_FORM_DEF and their BO bindings from IBPS_FORM_BO through QuerySupport over
 * JdbcTemplate. getByFormKey makes two queries and hangs the binding on the form. findByBoIds
 * joins the two tables to find forms bound to any of the given BOs.
 */
package com.lc.ibps.form.form.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.model.ColumnRowMapper;
import com.lc.ibps.base.db.util.QuerySupport;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;
import com.lc.ibps.form.form.persistence.entity.FormDefPo;
import com.lc.ibps.form.form.repository.FormDefRepository;

/** Forms (IBPS_FORM_DEF) and their BO binding (IBPS_FORM_BO) over JdbcTemplate. */
@Repository
public class FormDefRepositoryImpl implements FormDefRepository {
	@Autowired
	private JdbcTemplate jdbc;

	@Override
	public FormDefPo getByFormKey(String formKey) {
		List<FormDefPo> l = QuerySupport.query(jdbc, "SELECT * FROM IBPS_FORM_DEF WHERE KEY_=?", Arrays.asList(formKey), null, new ColumnRowMapper<>(FormDefPo.class));
		if (l.isEmpty()) {
			return null;
		}
		// Only the first matching form is used; its formBo stays null when the form has no binding
		// row.
		l.get(0).setFormBo(getFormBoByFormKey(formKey));
		return l.get(0);
	}

	@Override
	public FormBoPo getFormBoByFormKey(String formKey) {
		List<FormBoPo> l = QuerySupport.query(jdbc, "SELECT * FROM IBPS_FORM_BO WHERE FORM_KEY_=?", Arrays.asList(formKey), null, new ColumnRowMapper<>(FormBoPo.class));
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public List<FormDefPo> findByBoIds(String... boIds) {
		// A null or empty id array returns an immutable empty list without SQL, which avoids
		// building an empty IN () clause.
		if (boIds == null || boIds.length == 0) {
			return Collections.emptyList();
		}
		// DISTINCT keeps a form once even when it is bound to several of the given BOs.
		String sql = "SELECT DISTINCT F.* FROM IBPS_FORM_DEF F JOIN IBPS_FORM_BO B ON B.FORM_KEY_=F.KEY_ WHERE B.BO_ID_ IN ("
				+ QuerySupport.marks(boIds.length) + ")";
		return QuerySupport.query(jdbc, sql, new ArrayList<>(Arrays.asList(boIds)), null, new ColumnRowMapper<>(FormDefPo.class));
	}
}
