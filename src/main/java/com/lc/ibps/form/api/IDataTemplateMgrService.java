/*
 * Declares the write routes for data templates and their form data under /data/template, each
 * returning an APIResult. IDataTemplateService and IDataTemplateTransService use the same prefix,
 * so a path must not repeat across the three interfaces.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.vo.DataTemplateDataRemoveRequestVo;
import com.lc.ibps.form.vo.DataTemplateRequestVo;
import org.springframework.web.multipart.MultipartFile;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** Data template write routes. */
@RequestMapping("/data/template")
@ResponseBody
public interface IDataTemplateMgrService {
	/**
	 * Deprecated in favour of /saveVo, which takes a DataTemplateRequestVo instead of a raw
	 * string.
	 */
	@RequestMapping("/save")
	@Deprecated
	APIResult<String> save(String data);

	@RequestMapping("/saveVo")
	APIResult<String> saveVo(DataTemplateRequestVo dataTemplateRequestVo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] dataTemplateIds);

	@RequestMapping("/importTemplate")
	APIResult<Void> importTemplate(MultipartFile file, String typeId) throws Exception;

	/**
	 * Deprecated. The /removeFormData/vo overload carries its input in one request object.
	 */
	@RequestMapping("/removeFormData")
	@Deprecated
	APIResult<Void> removeFormData(String formKey, String[] ids);

	@RequestMapping("/removeFormData/vo")
	APIResult<Void> removeFormData(DataTemplateDataRemoveRequestVo dataTemplateDataRemoveRequestVo);

	@RequestMapping("/removeFormDataByLogic")
	APIResult<Void> removeFormDataByLogic(DataTemplateDataRemoveRequestVo dataTemplateDataRemoveRequestVo);

	@RequestMapping("/saveFormDataVo")
	APIResult<Void> saveFormDataVo(DataTemplateRequestVo dataTemplateRequestVo);

	@RequestMapping("/copy")
	APIResult<Void> copy(DataTemplatePo dataTemplatePo);

	@RequestMapping("/setCategory")
	APIResult<Void> setCategory(String typeId, String[] dataTemplateIds);
}
