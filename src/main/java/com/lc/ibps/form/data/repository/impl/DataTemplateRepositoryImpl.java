/*
 * Reads data templates from IBPS_DATA_TEMPLATE through JdbcTemplate, attaches the dataset to each
 * single template it reads, and builds cascade views, XML exports and save parameters from them. A
 * per-thread set of switches changes the SQL. With "update" on, single-row reads end in FOR
 * UPDATE. With "skip" on, query selects only the HEAD columns, and with "build" on, buildInternal
 * later loads attrs, dialogs and templates for the rows such a query returned. List, remote-list
 * and tree reads go straight to DataTemplateQuery.
 */
package com.lc.ibps.form.data.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.ColumnRowMapper;
import com.lc.ibps.base.db.util.QuerySupport;
import com.lc.ibps.form.data.helper.DataTemplateXml;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.persistence.entity.DatasetPo;
import com.lc.ibps.form.data.persistence.vo.DataTemplateVo;
import com.lc.ibps.form.data.persistence.vo.ResponseDataTemplateVo;
import com.lc.ibps.form.data.repository.DataTemplateRepository;
import com.lc.ibps.form.data.repository.DatasetRepository;

/** JDBC data template repository over IBPS_DATA_TEMPLATE. */
@Repository
public class DataTemplateRepositoryImpl implements DataTemplateRepository {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private DatasetRepository datasetRepository;
	@Autowired
	private DataTemplateQuery dataTemplateQuery;
	/**
	 * Column list for a "skip" query; it leaves out ATTRS_, DIALOGS_ and TEMPLATES_, which
	 * buildInternal fetches afterwards by id.
	 */
	private static final String HEAD = "ID_,KEY_,NAME_,TYPE_,SHOW_TYPE_,DATASET_KEY_,TYPE_ID_,UNIQUE_,UNIQUE_FIELD_,CREATE_BY_,CREATE_TIME_,UPDATE_BY_,UPDATE_TIME_";
	/**
	 * withInitial gives each thread its own empty set, and a switch stays on for every later call
	 * on that thread until its remove method runs, so callers pair each set with a remove.
	 */
	private static final ThreadLocal<Set<String>> FLAGS = ThreadLocal.withInitial(LinkedHashSet::new);

	/**
	 * Shared single-row read for get, getById, getByKey and getCascadeData. A blank value returns
	 * null without SQL, only the first matching row is kept, and that row's dataset is loaded by
	 * its key in a second query.
	 */
	private DataTemplatePo getOne(String col, String value) {
		if (StringUtil.isBlank(value)) {
			return null;
		}
		// With the "update" switch on, FOR UPDATE has the database lock the row until the
		// surrounding transaction ends.
		String sql = "SELECT * FROM IBPS_DATA_TEMPLATE WHERE " + col + " = ?" + (FLAGS.get().contains("update") ? " FOR UPDATE" : "");
		List<DataTemplatePo> list = jdbcTemplate.query(sql, new ColumnRowMapper<>(DataTemplatePo.class), value);
		if (list.isEmpty()) {
			return null;
		}
		DataTemplatePo po = list.get(0);
		po.setDatasetPo(datasetRepository.getByKey(po.getDatasetKey()));
		return po;
	}

	@Override
	public DataTemplatePo get(String id) {
		return getOne("ID_", id);
	}

	@Override
	public DataTemplatePo getById(String id) {
		return getOne("ID_", id);
	}

	@Override
	public DataTemplatePo getByKey(String key) {
		return getOne("KEY_", key);
	}

	@Override
	public List<DataTemplatePo> query(QueryFilter queryFilter) {
		// With "skip" on, only HEAD columns are read, so attrs, dialogs and templates stay null
		// until buildInternal fills them.
		String cols = FLAGS.get().contains("skip") ? HEAD : "*";
		try {
			return QuerySupport.query(jdbcTemplate, "SELECT " + cols + " FROM IBPS_DATA_TEMPLATE", null, queryFilter,
					new ColumnRowMapper<>(DataTemplatePo.class));
		} catch (RuntimeException e) {
			// the callers remove the switch only after a query that succeeds: do not leave it on this thread
			FLAGS.get().remove("skip");
			throw e;
		}
	}

	/**
	 * A non-blank id excludes that row from the count. Example: if key "k" is held only by row
	 * "a", then ("k", "a") counts 0 and gives false, while ("k", null) counts 1 and gives true. A
	 * null count also gives false.
	 */
	@Override
	public boolean isKeyExists(String key, String id) {
		List<Object> args = new ArrayList<>();
		args.add(key);
		String sql = "SELECT COUNT(*) FROM IBPS_DATA_TEMPLATE WHERE KEY_ = ?";
		if (StringUtil.isNotBlank(id)) {
			sql += " AND ID_ <> ?";
			args.add(id);
		}
		Integer n = jdbcTemplate.queryForObject(sql, Integer.class, args.toArray());
		return n != null && n > 0;
	}

	@Override
	public void setSkipInternal() {
		FLAGS.get().add("skip");
	}

	@Override
	public void removeSkipInternal() {
		FLAGS.get().remove("skip");
	}

	@Override
	public void setBuildInternal() {
		FLAGS.get().add("build");
	}

	/**
	 * Does nothing unless the "build" switch is on and pos is non-empty. Otherwise one IN query
	 * fetches the three large columns for all ids and copies them onto the given objects in place.
	 */
	@Override
	public void buildInternal(List<DataTemplatePo> pos) {
		if (!FLAGS.get().contains("build") || BeanUtils.isEmpty(pos)) {
			return;
		}
		Map<String, DataTemplatePo> byId = new LinkedHashMap<>();
		// Entries are keyed by id, so when two entries share an id only the later one receives the
		// columns.
		pos.forEach(po -> byId.put(po.getId(), po));
		String sql = "SELECT ID_,ATTRS_,DIALOGS_,TEMPLATES_ FROM IBPS_DATA_TEMPLATE WHERE ID_ IN (" + QuerySupport.marks(byId.size()) + ")";
		for (DataTemplatePo in : jdbcTemplate.query(sql, new ColumnRowMapper<>(DataTemplatePo.class), byId.keySet().toArray())) {
			DataTemplatePo po = byId.get(in.getId());
			po.setAttrs(in.getAttrs());
			po.setDialogs(in.getDialogs());
			po.setTemplates(in.getTemplates());
		}
	}

	@Override
	public void removeBuildInternal() {
		FLAGS.get().remove("build");
	}

	@Override
	public void setForUpdate() {
		FLAGS.get().add("update");
	}

	@Override
	public void removeForUpdate() {
		FLAGS.get().remove("update");
	}

	@Override
	public DataTemplateVo getCascadeData(DataTemplatePo po) {
		// A po whose attrs and templates are both null, as after a "skip" query, is read again in
		// full by id; if that read finds nothing, the method returns null.
		if (po != null && po.getAttrs() == null && po.getTemplates() == null) {
			po = getOne("ID_", po.getId());
		}
		if (po == null) {
			return null;
		}
		DataTemplateVo vo = new DataTemplateVo();
		org.springframework.beans.BeanUtils.copyProperties(po, vo);
		vo.setDatasetPo(po.getDatasetPo() != null ? po.getDatasetPo() : datasetRepository.getByKey(po.getDatasetKey()));
		// Breadth-first walk over referenced template keys. seen starts with the root's key and
		// add returns false for a key met before, so each key is fetched at most once and
		// reference cycles end. Example: if A refers to B and C, and B refers to C, then A adds B
		// and C, B's C is skipped, and refs is [B, C].
		Set<String> seen = new LinkedHashSet<>(Collections.singleton(po.getKey()));
		List<DataTemplatePo> todo = new ArrayList<>(Collections.singletonList(po));
		while (!todo.isEmpty()) {
			DataTemplatePo cur = todo.remove(0);
			Set<String> keys = new LinkedHashSet<>();
			for (String json : new String[] { cur.getAttrs(), cur.getDialogs(), cur.getTemplates() }) {
				DataTemplateXml.collectRefs(json, keys);
			}
			for (String key : keys) {
				// A key with no matching template gives null and is neither listed nor walked.
				DataTemplatePo ref = seen.add(key) ? getByKey(key) : null;
				if (ref != null) {
					vo.getRefs().add(ref);
					todo.add(ref);
				}
			}
		}
		return vo;
	}

	@Override
	public List<DataTemplateVo> findCascadeDatas(List<DataTemplatePo> pos) {
		List<DataTemplateVo> list = new ArrayList<>();
		// There is one getCascadeData call per entry, so a null entry, or an entry whose id finds
		// nothing on re-read, yields a null element at that position.
		for (DataTemplatePo po : pos) {
			list.add(getCascadeData(po));
		}
		return list;
	}

	@Override
	public String exportDataTemplate(List<String> templateIds, Map<String, Boolean> exportOptions) {
		List<DataTemplatePo> pos = new ArrayList<>();
		// Templates are read only when ids are given and the "dataTemplate" option is TRUE; a
		// missing or false option leaves pos empty.
		if (BeanUtils.isNotEmpty(templateIds) && Boolean.TRUE.equals(exportOptions.get("dataTemplate"))) {
			pos = jdbcTemplate.query("SELECT * FROM IBPS_DATA_TEMPLATE WHERE ID_ IN (" + QuerySupport.marks(templateIds.size()) + ")",
					new ColumnRowMapper<>(DataTemplatePo.class), templateIds.toArray());
		}
		List<DatasetPo> sets = new ArrayList<>();
		// Datasets come from the distinct dataset keys of the templates read, so with no templates
		// the list is empty; trans drops a null key.
		if (Boolean.TRUE.equals(exportOptions.get("dataSet"))) {
			Set<String> keys = new LinkedHashSet<>();
			pos.forEach(po -> keys.add(po.getDatasetKey()));
			sets = datasetRepository.trans(new ArrayList<>(keys));
		}
		return DataTemplateXml.toXml(pos, sets);
	}

	@Override
	public List<?> queryForList(ResponseDataTemplateVo vo) {
		// queryForList and queryForRemoteList both pass the request to the same list method.
		return dataTemplateQuery.list(vo);
	}

	@Override
	public List<?> queryForRemoteList(ResponseDataTemplateVo vo) {
		return dataTemplateQuery.list(vo);
	}

	@Override
	public List<?> getTreeData(ResponseDataTemplateVo vo) {
		return dataTemplateQuery.tree(vo);
	}

	@Override
	public Map<String, Object> createSaveParams(String dataTemplateKey, String data, String pk) {
		return com.lc.ibps.form.data.helper.DataTemplateWriteHelper.createSaveParams(getByKey(dataTemplateKey), data, pk);
	}

	@Override
	public Map<String, Object> dataTrans(String dataTemplateKey, String data) {
		return com.lc.ibps.form.data.helper.DataTemplateWriteHelper.dataTrans(getByKey(dataTemplateKey), data);
	}
}
