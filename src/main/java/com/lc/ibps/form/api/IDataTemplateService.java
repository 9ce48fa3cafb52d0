/*
 * Declares the read and export routes for data templates under /data/template. They cover template
 * look-ups by id or key, data queries that take an APIRequest, selector, linkage and tree data,
 * build data, key checks, exports, and an upload. Most routes return an APIResult, but exportData,
 * exportDataTpl and exportTemplate return nothing. The prefix is shared with
 * IDataTemplateMgrService and IDataTemplateTransService, so paths must stay distinct across the
 * three interfaces.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.persistence.vo.DataTemplateVo;
import java.util.List;
import java.util.Map;
import org.springframework.web.multipart.MultipartFile;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** Data template read and export routes. */
@RequestMapping("/data/template")
@ResponseBody
public interface IDataTemplateService {
	@RequestMapping("/query")
	APIResult<APIPageList<DataTemplatePo>> query(APIRequest request);

	@RequestMapping("/queryDataByKey")
	APIResult<Object> queryDataByKey(APIRequest request);

	@RequestMapping("/queryDataTable")
	APIResult<APIPageList<?>> queryDataTable(APIRequest request);

	@RequestMapping("/queryDataTableRemote")
	APIResult<APIPageList<?>> queryDataTableRemote(APIRequest request);

	@RequestMapping("/queryTreeData")
	APIResult<List<?>> queryTreeData(APIRequest request);

	@RequestMapping("/querySelectorDataByKey")
	APIResult<DataTemplateVo> querySelectorDataByKey(APIRequest request);

	@RequestMapping("/getSelectorDataByKey")
	APIResult<DataTemplateVo> getSelectorDataByKey(String dataTemplateKey);

	@RequestMapping("/querySelectorData")
	APIResult<List<?>> querySelectorData(APIRequest request);

	@RequestMapping("/queryLinkageData")
	APIResult<Object> queryLinkageData(APIRequest request);

	@RequestMapping("/queryLinkData")
	APIResult<Map<String, Object>> queryLinkData(APIRequest request);

	@RequestMapping("/customDialog")
	APIResult<String> customDialog(String dataTemplateKey);

	@RequestMapping("/queryLinkDataByKey")
	APIResult<List<?>> queryLinkDataByKey(APIRequest request);

	@RequestMapping("/queryDataById")
	APIResult<Map<String, Object>> queryDataById(APIRequest request);

	@RequestMapping("/get")
	APIResult<DataTemplatePo> get(String dataTemplateId);

	/**
	 * getByKey and getById return the template as a String, while get returns a DataTemplatePo.
	 */
	@RequestMapping("/getByKey")
	APIResult<String> getByKey(String dataTemplateKey);

	@RequestMapping("/getById")
	APIResult<String> getById(String dataTemplateId);

	/**
	 * Takes the same three arguments as DataTemplate.getBuildData, which returns the built data as
	 * a JSON string.
	 */
	@RequestMapping("/getBuildDataById")
	APIResult<String> getBuildDataById(String dataTemplateId, boolean isRightsFilter, boolean isFilterForm);

	@RequestMapping("/getBuildDataByKey")
	APIResult<String> getBuildDataByKey(String dataTemplateKey, boolean isRightsFilter, boolean isFilterForm);

	@RequestMapping("/getTemplateData")
	APIResult<Map<String, Object>> getTemplateData(String dataTemplateKeys);

	@RequestMapping("/isKeyExists")
	APIResult<Boolean> isKeyExists(String dataTemplateId, String dataTemplateKey);

	@RequestMapping("/exportData")
	void exportData(APIRequest request);

	/**
	 * Unlike exportData, which returns nothing, this route returns a map of String values.
	 */
	@RequestMapping("/exportDataNew")
	APIResult<Map<String, String>> exportDataNew(APIRequest request);

	@RequestMapping("/exportDataTpl")
	void exportDataTpl(APIRequest request);

	@RequestMapping("/exportTemplate")
	void exportTemplate(List<String> templateIds) throws Exception;

	/**
	 * The result is a list of rows, and each row is a list of String cells.
	 */
	@RequestMapping("/upload")
	APIResult<List<List<String>>> upload(MultipartFile file);
}
