/*
 * Writes one data-change log entry for a BO through the instance service, taking the record's id
 * from its primary-key field in the data.
 */
package com.lc.ibps.form.helper;

import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.service.impl.DefaultBoInstanceService;
import com.lc.ibps.base.core.util.string.StringUtil;

/** Records a data change (old and new data) of a BO in the data-change log table. */
public class BoDataLogHelper {
	public static void publishEvent(DefaultBoInstanceService boInstanceService, BoDefPo boDef, String op, String oldData, String newData) {
		String dataId = null;
		if (boDef != null) {
			String pk = BoInstaneHelper.pkCode(boDef);
			// The new data is used when present, otherwise the old data, so a delete with blank
			// new data still yields the id. With no BO definition or no data, the id is null and
			// the entry is still written.
			String json = StringUtil.isNotBlank(newData) ? newData : oldData;
			dataId = StringUtil.isBlank(json) ? null : BoInstaneHelper.str(new DataObjectModel(boDef, json).get(pk));
		}
		boInstanceService.log(boDef, op, dataId, oldData, newData);
	}
}
