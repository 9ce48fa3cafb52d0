/*
 * Declares how data objects are created from a BO code and version or a definition, how new JSON
 * is merged into one, and how one is loaded by save mode and business id. It also declares
 * reading, creating and putting nested data under a key of a parent object.
 */
package com.lc.ibps.base.bo.repository;

import java.util.List;
import java.util.Map;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

/** Builds and reads BO data objects. */
public interface BoInstanceRepository {
	DataObjectModel getDataObjectModelByCode(String boCode, Integer boVersion);

	DataObjectModel getDataObjectModelByCode(String boCode, Integer boVersion, String data);

	DataObjectModel getDataObjectModelByBoDef(BoDefPo boDef, String data);

	void mergeDataObjectModel(DataObjectModel model, String newData);

	DataObjectModel getDataObjectModel(String saveMode, String bizId, String boCode, Integer boVersion);

	DataObjectModel getDataObjectModelWithFilter(String saveMode, String bizId, String boCode, Integer boVersion, Map<String, Object> extend);

	DataObjectModel getDataObjectModel(DataObjectModel model, String key);

	List<DataObjectModel> getDataObjectModels(DataObjectModel model, String key);

	DataObjectModel createSubDataObjectModel(BoDefPo subBoDef, String data);

	void putDataObjectModel(DataObjectModel model, String key, Object item);
}
