/*
 * Contract for loading data templates by id or key, checking key uniqueness, exporting, and
 * running a template's query, tree or remote list from a ResponseDataTemplateVo. The set and
 * remove methods come in pairs. createSaveParams and dataTrans take a template key where the write
 * helper takes the template itself.
 */
package com.lc.ibps.form.data.repository;

import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.persistence.vo.DataTemplateVo;
import com.lc.ibps.form.data.persistence.vo.ResponseDataTemplateVo;

/** Data template persistence and the look-ups built on it. */
public interface DataTemplateRepository {
	DataTemplatePo get(String id);

	DataTemplatePo getById(String id);

	DataTemplatePo getByKey(String key);

	List<DataTemplatePo> query(QueryFilter queryFilter);

	/**
	 * Takes both key and id, so a template's own id can be passed when checking a key.
	 */
	boolean isKeyExists(String key, String id);

	void setSkipInternal();

	void removeSkipInternal();

	void setBuildInternal();

	void buildInternal(List<DataTemplatePo> pos);

	void removeBuildInternal();

	void setForUpdate();

	void removeForUpdate();

	DataTemplateVo getCascadeData(DataTemplatePo po);

	List<DataTemplateVo> findCascadeDatas(List<DataTemplatePo> pos);

	/**
	 * Answers the export as one string for the given template ids and options.
	 */
	String exportDataTemplate(List<String> templateIds, Map<String, Boolean> exportOptions);

	List<?> queryForList(ResponseDataTemplateVo vo);

	List<?> queryForRemoteList(ResponseDataTemplateVo vo);

	List<?> getTreeData(ResponseDataTemplateVo vo);

	Map<String, Object> createSaveParams(String dataTemplateKey, String data, String pk);

	Map<String, Object> dataTrans(String dataTemplateKey, String data);
}
