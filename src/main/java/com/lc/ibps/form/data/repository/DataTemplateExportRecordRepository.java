/*
 * Read-only access to export records, selected by a query filter.
 */
package com.lc.ibps.form.data.repository;

import java.util.List;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.form.data.persistence.entity.DataTemplateExportRecordPo;

/** Export records of data templates. */
public interface DataTemplateExportRecordRepository {
	List<DataTemplateExportRecordPo> query(QueryFilter queryFilter);
}
