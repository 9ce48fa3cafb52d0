/*
 * Declares the write routes for business object definitions under the /bo/def prefix, each
 * returning an APIResult as the response body. IBoDefService uses the same prefix, so a path added
 * here must not repeat one that is declared there.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.vo.BoDefRequestVo;
import java.util.List;
import org.springframework.web.multipart.MultipartFile;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** Business object definition write routes. */
@RequestMapping("/bo/def")
@ResponseBody
public interface IBoDefMgrService {
	@RequestMapping("/getJsonByTblVo")
	APIResult<BoDefPo> getJsonByTblVo(BoDefRequestVo boDefRequestVo);

	@RequestMapping("/setMainVersion")
	APIResult<Void> setMainVersion(String boDefId) throws Exception;

	@RequestMapping("/saveVo")
	APIResult<Void> saveVo(BoDefRequestVo boDefRequestVo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] boDefIds, String rmType, boolean clean) throws Exception;

	@RequestMapping("/genBOTable")
	APIResult<Void> genBOTable(String boDefId) throws Exception;

	/**
	 * Unlike genBOTable, this route returns a Boolean result instead of an empty one.
	 */
	@RequestMapping("/syncBoTable")
	APIResult<Boolean> syncBoTable(String boDefId) throws Exception;

	@RequestMapping("/importBo")
	APIResult<Void> importBo(MultipartFile file, String typeId) throws Exception;

	/**
	 * Takes typeId first and then the ids. IDataTemplateMgrService.setCategory uses the same order
	 * but takes the ids as an array.
	 */
	@RequestMapping("/setCategory")
	APIResult<Void> setCategory(String typeId, List<String> boDefIds) throws Exception;

	@RequestMapping("/copy")
	APIResult<Void> copy(String boDefId, String boCode, String defName, boolean cascade) throws Exception;

	@RequestMapping("/keepRelation")
	APIResult<Void> keepRelation(String[] boDefIds);
}
