package com.lc.ibps.form.data.repository.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.form.sql.model.TreeDisplayField;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.util.QuerySupport;
import com.lc.ibps.form.data.helper.DataTemplateResponseHelper;
import com.lc.ibps.form.data.persistence.entity.DatasetPo;
import com.lc.ibps.form.data.persistence.vo.ResponseDataTemplateVo;
import com.lc.ibps.form.sql.filter.util.ConvertFilterUtils;
import com.lc.ibps.form.utils.DataTemplateUtil;

/** Runs a template's response data as SQL on its dataset's table: request filter, template filter conditions, paging. */
@Component
@SuppressWarnings("unchecked")
public class DataTemplateQuery {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** Rows of the dataset table; a PageList when the filter has a page. */
	public List<Map<String, Object>> list(ResponseDataTemplateVo vo) {
		Map<String, Object> rd = vo.getResponseData();
		// The dataset is looked up by key on every call, not taken from an attached dataset.
		DatasetPo ds = DataTemplateResponseHelper.dataset((String) rd.get("dataset_key"));
		if (ds == null || StringUtil.isBlank(ds.getTableName())) {
			throw new BaseException(StateEnum.ERROR_FORM_TEMPLATE_NO_RELEVANT_DATA_INFORMATION_FOUND.getCode(),
					StateEnum.ERROR_FORM_TEMPLATE_NO_RELEVANT_DATA_INFORMATION_FOUND.getText());
		}
		List<Object> args = new ArrayList<>();
		// The table name goes through checkIdent before it is placed in the SQL text.
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(DefaultFieldLogic.checkIdent(ds.getTableName()));
		// "true" in any case, or Boolean true, skips every filter condition. A missing value
		// becomes "null" and so applies them.
		if (!Boolean.parseBoolean(String.valueOf(rd.get("isAlldata")))) {
			// Bound values are appended to args in placeholder order.
			String where = conditions(vo).toSql(args);
			if (!where.isEmpty()) {
				sql.append(" WHERE ").append(where);
			}
		}
		// Only a non-blank alias switches. Otherwise the query runs on the current source, which
		// is left as it is.
		boolean switched = StringUtil.isNotBlank(ds.getDsAlias());
		if (switched) {
			DbContextHolder.setDataSource(ds.getDsAlias(), null);
		}
		try {
			return QuerySupport.queryForMaps(jdbcTemplate, sql.toString(), args, vo.getQueryFilter());
		} finally {
			if (switched) {
				DbContextHolder.clearDataSource();
			}
		}
	}

	/** All rows (no paging); a tree template's rows also get id, pid and name from its display_columns. */
	public List<Map<String, Object>> tree(ResponseDataTemplateVo vo) {
		// Paging is dropped so the tree gets every row. This changes the caller's filter object.
		if (vo.getQueryFilter() != null) {
			vo.getQueryFilter().setPage(null);
		}
		List<Map<String, Object>> rows = list(vo);
		TreeDisplayField f = DataTemplateUtil.getTreeDisplayField(vo.getResponseData());
		if (f != null) {
			for (Map<String, Object> row : rows) {
				Object id = row.get(f.getIdKey()), pid = row.get(f.getPidKey()), name = row.get(f.getNameKey());
				// Rows are changed in place. Existing id, pid and name columns are overwritten,
				// and keys missing from the row become null.
				row.put("id", id);
				row.put("pid", pid);
				row.put("name", name);
			}
		}
		return rows;
	}

	/**
	 * The chosen filter condition (by the request's condition key, else the first) as an AND group. A condition is
	 * {key, rules:[{field, op, type: fixed|sys|param, value}]}; sys values are system variables, param values name a
	 * dynamic or Q^ request parameter; a fixed or param rule without a value is left out.
	 */
	private DefaultFieldLogic conditions(ResponseDataTemplateVo vo) {
		Map<String, Object> rd = vo.getResponseData();
		DefaultFieldLogic group = new DefaultFieldLogic(FieldRelation.AND);
		List<Map<String, Object>> conds = DataTemplateResponseHelper.columns(rd, "filter_conditions");
		if (conds.isEmpty()) {
			return group;
		}
		// The first condition is the default. The last condition whose key matches replaces it,
		// and an unmatched key keeps the first.
		Map<String, Object> cond = conds.get(0);
		for (Map<String, Object> c : conds) {
			if (vo.getFilterConditionKey() != null && vo.getFilterConditionKey().equals(c.get("key"))) {
				cond = c;
			}
		}
		Object dyn = rd.get("dynamic_params");
		// dynamic_params may be a map or JSON text; anything else is ignored.
		Map<String, Object> params = dyn instanceof Map ? (Map<String, Object>) dyn
				: dyn instanceof String && JacksonUtil.isJson((String) dyn) ? JacksonUtil.toMap((String) dyn) : null;
		for (Map<String, Object> rule : DataTemplateResponseHelper.columns(cond, "rules")) {
			QueryOP op = QueryOP.getByOP(String.valueOf(rule.get("op")));
			// An unknown or missing op falls back to EQUAL.
			op = op == null ? QueryOP.EQUAL : op;
			String type = String.valueOf(rule.get("type"));
			Object value = rule.get("value");
			if ("sys".equals(type)) {
				value = ConvertFilterUtils.handleSystemVariable(String.valueOf(value));
			} else if ("param".equals(type)) {
				Object name = value;
				// dynamic_params win; a request parameter is used only when the dynamic value is
				// null or absent.
				value = params == null ? null : params.get(name);
				if (value == null && vo.getRequestParams() != null) {
					value = vo.getRequestParams().get(name);
				}
			}
			// sys rules are always added, and IS_NULL and NOTNULL rules need no value. A fixed or
			// param rule with value "" is left out.
			if ("sys".equals(type) || op == QueryOP.IS_NULL || op == QueryOP.NOTNULL || (value != null && !"".equals(value))) {
				group.addFilterWithRealValue((String) rule.get("field"), null, value, value, op, FieldRelation.AND);
			}
		}
		return group;
	}
}
