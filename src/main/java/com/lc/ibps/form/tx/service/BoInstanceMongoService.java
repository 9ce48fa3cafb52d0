/*
 * Builds the upload-save result for imported rows of a BO stored in MongoDB, without generating
 * any SQL. BoInstanceTxService.models turns the rows into data objects, and each object is marked
 * add or update by looking it up in MongoDB. Blank ids then get a fresh id, and
 * BoInstanceTxService.result packs everything with an empty SQL map.
 */
package com.lc.ibps.form.tx.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.DataSqlVo;
import com.lc.ibps.base.bo.mongodb.MongodbBoInstanceService;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

/** Imported rows for a BO with MongoDB storage: data objects (ids set, add or update) without SQL; MongodbBoInstanceService.saveUpload stores them. */
@Service
public class BoInstanceMongoService {
	private MongodbBoInstanceService mongodbBoInstanceService;
	private BoInstanceTxService tx;

	@Autowired
	public void setTx(BoInstanceTxService tx) {
		this.tx = tx;
	}

	@Autowired
	public void setMongodbBoInstanceService(MongodbBoInstanceService mongodbBoInstanceService) {
		this.mongodbBoInstanceService = mongodbBoInstanceService;
	}

	public Pair<Pair<Integer, String>, Pair<List<Pair<String, String>>, Pair<String, DataSqlVo>>> createSaveUploadDataByBo(BoDefPo boDef,
			String data) throws Exception {
		List<DataObjectModel> models = tx.models(boDef, data);
		List<Pair<String, String>> ops = new ArrayList<>();
		for (DataObjectModel m : models) {
			// A row counts as an add when it has no id, or when MongoDB holds no object under that
			// id for the definition's code and version. For a blank id, || skips the lookup.
			boolean add = StringUtil.isBlank(m.getId()) || mongodbBoInstanceService.getDataObject(m.getId(), m.getBoDef().getCode(), m.getBoDef().getVersion()) == null;
			// The id is generated only after add has been decided, so a freshly made id is never
			// looked up.
			if (StringUtil.isBlank(m.getId())) {
				m.setId(UniqueIdUtil.getId());
			}
			// Operations keep the order of the models, one pair of id and "add" or "update" per
			// row.
			ops.add(Pair.of(m.getId(), add ? "add" : "update"));
		}
		// The empty map leaves the DataSqlVo with no statements.
		return tx.result(boDef, models, ops, new LinkedHashMap<>());
	}
}
