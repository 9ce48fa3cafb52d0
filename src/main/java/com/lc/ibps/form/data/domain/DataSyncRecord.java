/*
 * Inserts one data-sync record per call to create. It fills in the id, creator and time only where
 * the caller left them null.
 */
package com.lc.ibps.form.data.domain;

import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.form.data.persistence.entity.DataSyncRecordPo;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Domain of data-sync records: writes a record into IBPS_DATA_SYNC_RECORD. */
@Service
public class DataSyncRecord {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Any id, createBy or createTime the caller has set is kept, so a record can be written with a
	 * preset id or time.
	 */
	public void create(DataSyncRecordPo po) {
		if (po.getId() == null) {
			po.setId(UniqueIdUtil.getId());
		}
		if (po.getCreateBy() == null) {
			po.setCreateBy(ContextUtil.getCurrentUserId());
		}
		if (po.getCreateTime() == null) {
			po.setCreateTime(new Date());
		}
		// The eleven placeholders are bound in column order, so the column list and the arguments
		// must change together.
		jdbcTemplate.update("INSERT INTO IBPS_DATA_SYNC_RECORD (ID_,BO_CODE_,BO_NAME_,BO_VERSION_,SYNC_TYPE_,DATA_ID_,DATA_,CAUSE_,STATUS_,CREATE_BY_,CREATE_TIME_) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
				po.getId(), po.getBoCode(), po.getBoName(), po.getBoVersion(), po.getSyncType(), po.getDataId(), po.getData(),
				po.getCause(), po.getStatus(), po.getCreateBy(), po.getCreateTime());
	}
}
