/*
 * Turns a data object into insert, update and delete statements for the tables of its stored BO
 * definition and its sub BOs, and reads row trees back as maps keyed by attribute code. The
 * statements are returned, not run: a LinkedHashMap maps each SQL text to its argument rows, so
 * identical statements share one entry and entries keep the order of first use. Existing ids are
 * looked up through the JdbcTemplate while the statements are built, and logical removal alters
 * the table at once.
 */
package com.lc.ibps.base.bo.helper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.db.util.QuerySupport;

/** Builds parameterised SQL (statement -> argument rows, in order) saving / removing a data object in its BO tables, and reads rows back. */
@Component
public class BoInstaneHelper {
	/**
	 * The column that links a sub row to its parent's id, and the flag column that logical removal
	 * sets to 'Y'.
	 */
	public static final String PARENT = "PARENT_ID_", DELETED = "IS_DELETED_";
	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private JdbcTemplate jdbcTemplate;
	private BoDefRepository boDefRepository;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Autowired
	public void setBoDefRepository(BoDefRepository boDefRepository) {
		this.boDefRepository = boDefRepository;
	}

	/** The stored definition (attributes, sub BOs) of a code and version (null: main version); SQL identifiers come only from it. */
	public BoDefPo def(String code, Integer version) {
		// A blank code skips the look-up and throws the same not-exist error, with the code filled
		// into the message pattern.
		BoDefPo def = StringUtil.isBlank(code) ? null : boDefRepository.getByCode(code, version);
		if (def == null) {
			throw new BaseException(StateEnum.ERROR_FORM_BO_NOT_EXIST.getCode(),
					String.format(StateEnum.ERROR_FORM_BO_NOT_EXIST.getText(), code));
		}
		return def;
	}

	public BoDefPo def(BoDefPo boDef) {
		// A null definition also ends in the not-exist error.
		if (boDef == null) {
			return def(null, null);
		}
		return def(boDef.getCode(), boDef.getVersion());
	}

	public static List<BoAttributePo> attrs(BoDefPo def) {
		return def.getAttrList() == null ? Collections.emptyList() : def.getAttrList();
	}

	public static List<BoDefPo> subs(BoDefPo def) {
		return def.getSubDefList() == null ? Collections.emptyList() : def.getSubDefList();
	}

	/**
	 * Without a primary key attribute, attribute code "id" and column ID_ are assumed.
	 */
	public static String pkCode(BoDefPo def) {
		return def.getPkAttr() == null ? "id" : def.getPkAttr().getCode();
	}

	public static String pkCol(BoDefPo def) {
		return def.getPkAttr() == null ? "ID_" : def.getPkAttr().getFieldName();
	}

	public static String str(Object o) {
		return o == null ? null : o.toString();
	}

	/** The code of the attribute whose column is key (the last such one), else key itself. */
	public static String attrCode(BoDefPo def, String key) {
		String code = key;
		for (BoAttributePo a : attrs(def)) {
			// The match ignores case; for example, key "name_" finds the attribute with column
			// NAME_ and returns its code.
			if (a.getFieldName().equalsIgnoreCase(key)) {
				code = a.getCode();
			}
		}
		return code;
	}

	public Pair<List<String>, Pair<SqlMapVo, Map<String, List<Object[]>>>> createSaveBoData2TableSql(String saveType, DataObjectModel dataObject) {
		return createSaveBoData2TableSql(def(dataObject.getBoDef()), dataObject);
	}

	/** As above, with def already the stored definition. */
	public Pair<List<String>, Pair<SqlMapVo, Map<String, List<Object[]>>>> createSaveBoData2TableSql(BoDefPo def, DataObjectModel dataObject) {
		Map<String, Object> data = dataObject.dataMap();
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		// The data object's own id takes precedence over the key value inside the data map.
		String id = StringUtil.isNotBlank(dataObject.getId()) ? dataObject.getId() : str(data.get(pkCode(def)));
		// A row is inserted when no id was given or no stored row has it; a given id that is not
		// found is inserted under that same id.
		boolean add = StringUtil.isBlank(id) || ids(def, pkCol(def) + "=?", id).isEmpty();
		if (StringUtil.isBlank(id)) {
			id = UniqueIdUtil.getId();
		}
		saveRow(def, null, id, add, data, sqls);
		dataObject.setId(id);
		dataObject.dataMap(data);
		// Returns the statement texts in order, paired with the id, "add" or "update", and the map
		// from statement to argument rows.
		return Pair.of(new ArrayList<>(sqls.keySet()), Pair.of(new SqlMapVo(id, add ? "add" : "update"), sqls));
	}

	@SuppressWarnings("unchecked")
	private void saveRow(BoDefPo def, String parentId, String id, boolean add, Map<String, Object> row, Map<String, List<Object[]>> sqls) {
		// Writes the id into the row map, so the caller sees the generated ids of the main row and
		// of each sub row.
		row.put(pkCode(def), id);
		List<String> cols = new ArrayList<>();
		List<Object> args = new ArrayList<>();
		for (BoAttributePo a : attrs(def)) {
			// Only attributes whose code is in the row are written, so a partial map updates only
			// those columns; the key column is handled separately.
			if (!a.getFieldName().equalsIgnoreCase(pkCol(def)) && row.containsKey(a.getCode())) {
				cols.add(a.getFieldName());
				args.add(value(row.get(a.getCode())));
			}
		}
		String sql = null;
		// Inserts of sub rows also set PARENT_ID_ to the parent's id.
		if (add) {
			cols.add(pkCol(def));
			args.add(id);
			if (parentId != null) {
				cols.add(PARENT);
				args.add(parentId);
			}
			sql = "INSERT INTO " + def.getTblName() + " (" + String.join(",", cols) + ") VALUES ("
					+ QuerySupport.marks(cols.size()) + ")";
		} else if (!cols.isEmpty()) {
			sql = "UPDATE " + def.getTblName() + " SET " + String.join("=?,", cols) + "=? WHERE " + pkCol(def) + "=?";
			args.add(id);
		}
		if (sql != null) {
			// Rows with identical SQL text share one entry; for example, three new sub rows with
			// the same keys give one INSERT with three argument rows.
			sqls.computeIfAbsent(sql, k -> new ArrayList<>()).add(args.toArray());
		}
		for (BoDefPo sub : subs(def)) {
			Object v = row.get(sub.getCode());
			if (!(v instanceof List)) {
				continue; // sub rows not given: left as they are
			}
			// Example: with stored sub rows a and b, given row a and a row without id, a is
			// updated, the new row is inserted under a fresh id, and b, still in existing, is
			// deleted together with its own subs.
			List<String> existing = ids(sub, PARENT + "=?", id);
			for (Object o : (List<Object>) v) {
				Map<String, Object> r = (Map<String, Object>) o;
				String rid = str(r.get(pkCode(sub)));
				boolean radd = StringUtil.isBlank(rid) || !existing.remove(rid);
				saveRow(sub, id, StringUtil.isBlank(rid) ? UniqueIdUtil.getId() : rid, radd, r, sqls);
			}
			// Removal here is physical, never the logical marking.
			removeRows(sub, existing, true, false, sqls);
		}
	}

	private static Object value(Object v) {
		if (v instanceof Map || v instanceof List) {
			return JacksonUtil.toJsonString(v);
		}
		// An empty string is stored as SQL NULL.
		return "".equals(v) ? null : v;
	}

	/** Ids of the rows of a BO table matching a condition with parameters. */
	public List<String> ids(BoDefPo def, String where, Object... args) {
		return jdbcTemplate.queryForList("SELECT " + pkCol(def) + " FROM " + def.getTblName() + " WHERE " + where, String.class, args);
	}

	/** Deletes the rows of the ids, or with logic marks them IS_DELETED_ = 'Y' (the column is added to the table when missing); cascade: their sub rows too. */
	private void removeRows(BoDefPo def, List<String> ids, boolean cascade, boolean logic, Map<String, List<Object[]>> sqls) {
		// An empty list adds no statement and ends the recursion.
		if (ids.isEmpty()) {
			return;
		}
		// Sub ids are gathered first, so in a fresh map the statements for child rows come before
		// those of their parents.
		if (cascade) {
			for (BoDefPo sub : subs(def)) {
				removeRows(sub, ids(sub, PARENT + " IN (" + QuerySupport.marks(ids.size()) + ")", ids.toArray()), true, logic, sqls);
			}
		}
		if (logic) {
			// This ALTER runs at once through the JdbcTemplate, unlike the returned statements.
			jdbcTemplate.execute("ALTER TABLE " + def.getTblName() + " ADD COLUMN IF NOT EXISTS " + DELETED + " VARCHAR(1)");
		}
		List<Object[]> args = sqls.computeIfAbsent(logic ? "UPDATE " + def.getTblName() + " SET " + DELETED + "=? WHERE " + pkCol(def) + "=?"
				: "DELETE FROM " + def.getTblName() + " WHERE " + pkCol(def) + "=?", k -> new ArrayList<>());
		// Logical rows bind ('Y', id), physical rows bind (id).
		ids.forEach(i -> args.add(logic ? new Object[] { "Y", i } : new Object[] { i }));
	}

	/** Deletes the rows of the ids; type "all" also deletes their sub rows. */
	public Map<String, List<Object[]>> createRemoveDataObjectSql(String type, String boCode, Integer boVersion, String[] ids) {
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		removeRows(def(boCode, boVersion), Arrays.asList(ids), "all".equals(type), false, sqls);
		return sqls;
	}

	/** Marks the rows of the ids deleted (see removeRows); type "all" marks their sub rows too. */
	public Map<String, List<Object[]>> createRemoveDataObjectByLogicSql(String type, String boCode, Integer boVersion, String[] ids,
			boolean isOpenEsSyncOnline) {
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		removeRows(def(boCode, boVersion), Arrays.asList(ids), "all".equals(type), true, sqls);
		return sqls;
	}

	/** Reads a row (attribute codes as keys) with its sub rows; sub rows filtered by extend (sub code -> {attribute code: value}); null if absent. */
	public Map<String, Object> read(BoDefPo def, String id, Map<String, Object> extend) {
		List<Map<String, Object>> rows = rows(def, pkCol(def) + "=?", Collections.singletonList(id), extend);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> rows(BoDefPo def, String where, List<Object> args, Map<String, Object> extend) {
		StringBuilder sql = new StringBuilder("SELECT * FROM " + def.getTblName() + " WHERE " + where);
		List<Object> params = new ArrayList<>(args);
		// extend is keyed by BO code; for this BO, only entries that name one of its attribute
		// codes become equality conditions, and the rest are ignored.
		Object f = extend == null ? null : extend.get(def.getCode());
		if (f instanceof Map) {
			for (BoAttributePo a : attrs(def)) {
				if (((Map<String, Object>) f).containsKey(a.getCode())) {
					sql.append(" AND ").append(a.getFieldName()).append("=?");
					params.add(((Map<String, Object>) f).get(a.getCode()));
				}
			}
		}
		// Rows and sub rows come back ordered by the key column.
		sql.append(" ORDER BY ").append(pkCol(def));
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> r : jdbcTemplate.queryForList(sql.toString(), params.toArray())) {
			Map<String, Object> lower = new HashMap<>();
			// Column names are upper-cased, so the look-up below works whatever case the driver
			// reports.
			r.forEach((k, v) -> lower.put(k.toUpperCase(), v));
			Map<String, Object> row = new LinkedHashMap<>();
			for (BoAttributePo a : attrs(def)) {
				row.put(a.getCode(), out(lower.get(a.getFieldName().toUpperCase())));
			}
			String rid = str(lower.get(pkCol(def).toUpperCase()));
			// The key value is stored as a string under the key code, after the attribute values.
			row.put(pkCode(def), rid);
			for (BoDefPo sub : subs(def)) {
				// Each sub list holds the rows whose PARENT_ID_ is this row's id, read recursively
				// with the same extend.
				row.put(sub.getCode(), rows(sub, PARENT + "=?", Collections.singletonList(rid), extend));
			}
			result.add(row);
		}
		return result;
	}

	private static Object out(Object v) {
		if (v instanceof java.sql.Timestamp) {
			// Timestamps become LocalDateTime and then text in yyyy-MM-dd HH:mm:ss; other dates
			// and temporals use their own toString.
			v = ((java.sql.Timestamp) v).toLocalDateTime();
		}
		if (v instanceof LocalDateTime) {
			return ((LocalDateTime) v).format(FMT);
		}
		return v instanceof java.util.Date || v instanceof java.time.temporal.Temporal ? v.toString() : v;
	}
}
