/*
 * Writes export records to IBPS_FORM_DATA_EXPORT_REC. A record without an id is inserted with all
 * of its columns, while a record with an id gets only its status, cause and complete time updated.
 */
package com.lc.ibps.form.data.domain;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.form.data.persistence.entity.DataTemplateExportRecordPo;

/** Saves export records: insert when the record has no id yet, otherwise update. */
@Service
public class DataTemplateExportRecord {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * The new id is set on po, so saving the same object again takes the update branch. That
	 * update ignores the template key, instance key, action, ext and create time.
	 */
	public void save(DataTemplateExportRecordPo po) {
		if (StringUtil.isBlank(po.getId())) {
			po.setId(UniqueIdUtil.getId());
			jdbcTemplate.update("INSERT INTO IBPS_FORM_DATA_EXPORT_REC (ID_,DATA_TEMPLATE_KEY_,INSTANCE_KEY_,STATUS_,ACTION_,EXT_,CAUSE_,CREATE_TIME_,COMPLETE_TIME_) VALUES (?,?,?,?,?,?,?,?,?)",
					po.getId(), po.getDataTemplateKey(), po.getInstanceKey(), po.getStatus(), po.getAction(), po.getExt(),
					po.getCause(), po.getCreateTime(), po.getCompleteTime());
		} else {
			jdbcTemplate.update("UPDATE IBPS_FORM_DATA_EXPORT_REC SET STATUS_=?,CAUSE_=?,COMPLETE_TIME_=? WHERE ID_=?",
					po.getStatus(), po.getCause(), po.getCompleteTime(), po.getId());
		}
	}
}
