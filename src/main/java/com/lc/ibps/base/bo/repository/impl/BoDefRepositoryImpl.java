/*
 * Loads BO definitions from IBPS_BO_DEF through JdbcTemplate. Each single look-up goes through
 * one(), which takes the first matching row, then full() attaches attributes and, through the
 * IBPS_BO_REL join in findById, sub BOs to any depth. query and findById return bare rows.
 * findByIds loads each id fully and skips unknown ones. exportBo writes fully loaded definitions
 * as JSON files.
 */
package com.lc.ibps.base.bo.repository.impl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.bo.model.CheckCodeVo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoAttributeRepository;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.db.model.ColumnRowMapper;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.util.QuerySupport;

/** BO definitions (IBPS_BO_DEF), their attributes and parent-sub relations (IBPS_BO_REL) over JdbcTemplate. */
@Repository
public class BoDefRepositoryImpl implements BoDefRepository {
	private static final String SQL = "SELECT * FROM IBPS_BO_DEF";
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private BoAttributeRepository attrRepository;

	private List<BoDefPo> rows(String sql, QueryFilter filter, Object... args) {
		return QuerySupport.query(jdbc, sql, new ArrayList<>(Arrays.asList(args)), filter, new ColumnRowMapper<>(BoDefPo.class));
	}

	private BoDefPo one(String where, Object... args) {
		List<BoDefPo> l = rows(SQL + where, null, args);
		// If several rows match, only the first is used; no match gives null.
		return l.isEmpty() ? null : full(l.get(0), new HashSet<>());
	}

	/** Fills attributes and sub BOs (recursively; a cycle stops at the repeated BO). */
	private BoDefPo full(BoDefPo po, Set<String> path) {
		po.setAttrList(attrRepository.findByDefId(po.getId()));
		// path holds the ids from the root down, and each child gets its own copy. A BO reached on
		// two separate branches is loaded both times. A BO that repeats on its own branch keeps
		// its attributes but gets no sub BOs.
		if (path.add(po.getId())) {
			for (BoDefPo sub : findById(po.getId(), "up")) {
				po.getSubDefList().add(full(sub, new HashSet<>(path)));
			}
		}
		return po;
	}

	@Override
	public BoDefPo get(String id) {
		return getByDefId(id);
	}

	@Override
	public BoDefPo getByDefId(String boDefId) {
		return one(" WHERE ID_=?", boDefId);
	}

	@Override
	public BoDefPo getByCode(String code) {
		return one(" WHERE CODE_=? AND IS_MAIN_='Y'", code);
	}

	@Override
	public BoDefPo getByCode(String code, Integer version) {
		// A null version falls back to the main version; it does not match rows whose VERSION_ is
		// null.
		return version == null ? getByCode(code) : one(" WHERE CODE_=? AND VERSION_=?", code, version);
	}

	@Override
	public List<BoDefPo> query(QueryFilter queryFilter) {
		return rows(SQL, queryFilter);
	}

	@Override
	public int getVersionCountCode(String code) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM IBPS_BO_DEF WHERE CODE_=?", Integer.class, code);
	}

	@Override
	public int getMaxVersion(String code) {
		// COALESCE makes an unknown code give 0 instead of null, so unboxing to int does not fail.
		return jdbc.queryForObject("SELECT COALESCE(MAX(VERSION_),0) FROM IBPS_BO_DEF WHERE CODE_=?", Integer.class, code);
	}

	@Override
	public boolean isExistsCode(String code, String isMain, String boDefId) {
		// A null isMain counts as Y, and a null id is compared as empty, so a new definition is
		// checked against all stored ids. Example: code X is main in rows A and B, and a check
		// with id A finds B and returns true.
		return jdbc.queryForObject("SELECT COUNT(*) FROM IBPS_BO_DEF WHERE CODE_=? AND IS_MAIN_=? AND ID_<>?", Integer.class,
				code, isMain == null ? "Y" : isMain.toUpperCase(), boDefId == null ? "" : boDefId) > 0;
	}

	@Override
	public Map<String, Boolean> isExistsOfMap(CheckCodeVo checkCodeVo) {
		Map<String, Boolean> map = new HashMap<>();
		if (checkCodeVo.getCodes() != null) {
			// Each code is checked only among main versions, leaving out the id mapped to it; a
			// null code map gives an empty result.
			checkCodeVo.getCodes().forEach((code, id) -> map.put(code, isExistsCode(code, "Y", id)));
		}
		return map;
	}

	@Override
	public List<BoDefPo> findByIds(List<String> ids) {
		List<BoDefPo> list = new ArrayList<>();
		for (String id : ids) {
			BoDefPo po = getByDefId(id);
			if (po != null) {
				list.add(po);
			}
		}
		return list;
	}

	@Override
	public List<BoDefPo> findById(String boDefId, String type) {
		// up selects sub BOs, the rows joined on SUB_ID_ whose parent is boDefId. Any other type
		// selects parents. Results follow REL_SN_, the order of the relation.
		boolean up = "up".equals(type);
		DefaultQueryFilter f = DefaultQueryFilter.build();
		f.addFieldSort("REL_SN_", "ASC");
		return rows("SELECT D.*, R.SN_ REL_SN_ FROM IBPS_BO_DEF D JOIN IBPS_BO_REL R ON D.ID_=R." + (up ? "SUB_ID_" : "PARENT_ID_")
				+ " WHERE R." + (up ? "PARENT_ID_" : "SUB_ID_") + "=?", f, boDefId);
	}

	@Override
	public void exportBo(List<String> boDefIds, String realFilePath) {
		File dir = new File(realFilePath);
		// Creates the folder and its parents when missing; its result is not checked, so a failure
		// shows at the first write.
		dir.mkdirs();
		try {
			for (String item : boDefIds) {
				// an item may be "id:parents:subs"; the BO itself is the first part (its sub BOs go with it)
				BoDefPo po = getByDefId(item.split(":")[0].trim());
				if (po != null) {
					// Example: code order, version 2 gives order_2.json. An IOException ends the
					// export, rethrown unchecked, and files already written stay.
					Files.write(new File(dir, po.getCode() + "_" + po.getVersion() + ".json").toPath(), JacksonUtil.toJsonString(po).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
