/*
 * Look-up of datasets by key, one at a time or for a list of keys.
 */
package com.lc.ibps.form.data.repository;

import java.util.List;

import com.lc.ibps.form.data.persistence.entity.DatasetPo;

/** Dataset persistence. */
public interface DatasetRepository {
	List<DatasetPo> trans(List<String> datasetKeys);

	DatasetPo getByKey(String key);
}
