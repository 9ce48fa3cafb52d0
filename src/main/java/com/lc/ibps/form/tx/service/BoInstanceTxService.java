/*
 * Turns a JSON array of imported rows into data objects of the stored BO definition and, for
 * relational storage, collects the SQL that saves them. models reads each array element, rewrites
 * its keys as attribute codes and gets a data object from the repository.
 * createSaveUploadDataSqlByBo asks the helper for each object's SQL, merges statements with the
 * same text, and records each object's main key and operation. result packs the object count and
 * data source alias together with those operations, the BO code and a DataSqlVo.
 * BoInstanceMongoService reuses models and result.
 */
package com.lc.ibps.form.tx.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.DataSqlVo;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;

/** Imported rows (a JSON array of objects keyed by attribute code or column name) as data objects with the SQL saving them. */
@Service
public class BoInstanceTxService {
	private BoInstaneHelper helper;
	private BoInstanceRepository boInstanceRepository;

	@Autowired
	public void setHelper(BoInstaneHelper helper) {
		this.helper = helper;
	}

	@Autowired
	public void setBoInstanceRepository(BoInstanceRepository boInstanceRepository) {
		this.boInstanceRepository = boInstanceRepository;
	}

	/** The rows as data objects of the stored definition, keys turned into attribute codes. */
	public List<DataObjectModel> models(BoDefPo boDef, String data) throws Exception {
		// The rows are built against the definition the helper resolves, not against the boDef as
		// passed.
		BoDefPo def = helper.def(boDef);
		List<DataObjectModel> models = new ArrayList<>();
		// Each element of the array becomes one data object, in array order.
		for (JsonNode node : JacksonUtil.getMapper().readTree(data)) {
			Map<String, Object> row = new DataObjectModel(def, node.toString()).dataMap();
			Map<String, Object> coded = new LinkedHashMap<>();
			// Keys given as column names or as attribute codes both end up as attribute codes. If
			// two keys map to the same code, the later value overwrites the earlier one in the
			// LinkedHashMap.
			row.forEach((k, v) -> coded.put(BoInstaneHelper.attrCode(def, k), v));
			models.add(boInstanceRepository.getDataObjectModelByBoDef(def, JacksonUtil.toJsonString(coded)));
		}
		return models;
	}

	public Pair<Pair<Integer, String>, Pair<List<Pair<String, String>>, Pair<String, DataSqlVo>>> createSaveUploadDataSqlByBo(BoDefPo boDef,
			String data) throws Exception {
		List<DataObjectModel> models = models(boDef, data);
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		List<Pair<String, String>> ops = new ArrayList<>();
		for (DataObjectModel m : models) {
			Pair<List<String>, Pair<SqlMapVo, Map<String, List<Object[]>>>> p = helper.createSaveBoData2TableSql(m.getBoDef(), m); // m holds the stored definition
			// Statements with identical SQL text share one argument list. For example, two rows
			// each giving one INSERT with the same text yield one entry holding two argument
			// arrays.
			p.getSecond().getSecond().forEach((sql, args) -> sqls.computeIfAbsent(sql, k -> new ArrayList<>()).addAll(args));
			// Each operation pairs the object's main key with the operation the helper chose for
			// it.
			ops.add(Pair.of(p.getSecond().getFirst().getMainKey(), p.getSecond().getFirst().getOp()));
		}
		return result(boDef, models, ops, sqls);
	}

	public Pair<Pair<Integer, String>, Pair<List<Pair<String, String>>, Pair<String, DataSqlVo>>> result(BoDefPo boDef, List<DataObjectModel> models,
			List<Pair<String, String>> ops, Map<String, List<Object[]>> sqls) {
		// A blank dsAlias falls back to the default data source alias.
		String ds = StringUtil.isBlank(boDef.getDsAlias()) ? DataSourceUtil.getDefaultDsAlias() : boDef.getDsAlias();
		// Shape: ((row count, data source alias), (operations, (BO code, DataSqlVo of objects and
		// SQL))).
		return Pair.of(Pair.of(models.size(), ds), Pair.of(ops, Pair.of(boDef.getCode(), new DataSqlVo(models, sqls))));
	}
}
