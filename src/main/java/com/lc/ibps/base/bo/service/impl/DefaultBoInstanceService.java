/*
 * Writes, reads and removes BO data in its tables. The helper turns a definition and a data object
 * into SQL statements with argument rows, and JdbcTemplate runs each statement as a batch. Reads
 * go through the instance repository. Writes run under Spring transactions that roll back on any
 * exception, so every statement of one save or remove either lands or is undone together.
 */
package com.lc.ibps.base.bo.service.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;

/** Saves, reads and removes BO data objects in their tables; each write runs in one transaction. */
@Service
public class DefaultBoInstanceService {
	/**
	 * Off unless the property is set to true.
	 */
	@Value("${com.lc.ibps.bo.data.update-log.enabled:false}")
	private boolean updateLog;
	private JdbcTemplate jdbcTemplate;
	private BoInstaneHelper helper;
	private BoInstanceRepository boInstanceRepository;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Autowired
	public void setHelper(BoInstaneHelper helper) {
		this.helper = helper;
	}

	@Autowired
	public void setBoInstanceRepository(BoInstanceRepository boInstanceRepository) {
		this.boInstanceRepository = boInstanceRepository;
	}

	/** Whether data changes are recorded in the data-change log (property com.lc.ibps.bo.data.update-log.enabled). */
	public boolean isUpdateLogOpenning() {
		return updateLog;
	}

	public DataObjectModel getDataObject(String saveMode, String id, String boCode, Integer boVersion) {
		return boInstanceRepository.getDataObjectModel(saveMode, id, boCode, boVersion);
	}

	/** Inserts (no id or not stored yet) or updates the object with its sub rows; the id comes back. */
	@Transactional(rollbackFor = Exception.class)
	public BoResultVo save(String saveMode, DataObjectModel dataObject, boolean validate) {
		// Resolves the stored definition first, so the SQL is built from it and not from the
		// object's own copy. The pair holds the ordered statement list, then the operation summary
		// with main key and op, together with a map from each statement to its argument rows.
		BoDefPo def = helper.def(dataObject.getBoDef());
		Pair<List<String>, Pair<SqlMapVo, Map<String, List<Object[]>>>> pair = helper.createSaveBoData2TableSql(def, dataObject);
		// Runs inside this method's transaction, with statements in the helper's order. For
		// example, a main-table insert can come before the sub-table inserts.
		saveBoData2Table(dataObject, pair.getFirst(), pair.getSecond().getSecond());
		SqlMapVo vo = pair.getSecond().getFirst();
		// The result carries the main key and the operation chosen by the helper, with the saved
		// object added as variable "dataObject".
		BoResultVo result = new BoResultVo(vo.getMainKey(), vo.getOp(), def);
		result.addVariable("dataObject", dataObject);
		return result;
	}

	@Transactional(rollbackFor = Exception.class)
	public void saveBoData2Table(DataObjectModel dataObject, List<String> list, Map<String, List<Object[]>> sqls) {
		// Each statement runs once as a batch, with one execution per Object[] row stored under
		// it.
		for (String sql : list) {
			jdbcTemplate.batchUpdate(sql, sqls.get(sql));
		}
	}

	@Transactional(rollbackFor = Exception.class)
	public void execute(String op, DataObjectModel model, Map<String, List<Object[]>> sqls, Map<String, Object> params) {
		// Statement order is the map's key iteration order, so callers that need an order must
		// pass an ordered map.
		saveBoData2Table(model, new ArrayList<>(sqls.keySet()), sqls);
	}

	@Transactional(rollbackFor = Exception.class)
	public void executeUpload(List<DataObjectModel> models, Map<String, List<Object[]>> sqls) {
		saveBoData2Table(null, new ArrayList<>(sqls.keySet()), sqls);
	}

	/** The given JSON object merged over the object's data. */
	public void mergerDataObject(DataObjectModel dataObject, String data) {
		boInstanceRepository.mergeDataObjectModel(dataObject, data);
	}

	@Transactional(rollbackFor = Exception.class)
	public void removeDataObject(String saveMode, String boCode, Integer boVersion, String[] ids) {
		// The remove statements come from the helper for the given ids and run as one batch each
		// through execute.
		execute("remove", null, helper.createRemoveDataObjectSql("all", boCode, boVersion, ids), null);
	}

	/** A row of the data-change log. */
	public void log(BoDefPo boDef, String op, String dataId, String oldData, String newData) {
		// Each log row gets a new unique id, the current user and the current time. A null
		// definition leaves the code and version columns null.
		jdbcTemplate.update("INSERT INTO IBPS_BO_DATA_LOG (ID_,BO_CODE_,BO_VERSION_,DATA_ID_,OP_,OLD_DATA_,NEW_DATA_,CREATE_BY_,CREATE_TIME_) VALUES (?,?,?,?,?,?,?,?,?)",
				UniqueIdUtil.getId(), boDef == null ? null : boDef.getCode(), boDef == null ? null : boDef.getVersion(), dataId, op, oldData,
				newData, ContextUtil.getCurrentUserId(), new Timestamp(System.currentTimeMillis()));
	}
}
