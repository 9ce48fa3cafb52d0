/*
 * Declares the read routes for business object definitions under /bo/def. They cover look-ups by
 * id, code, code plus version or form key, paged queries that take an APIRequest, code checks,
 * tree and relation look-ups, data source and table listing, and export. Most routes return an
 * APIResult, but exportBo returns nothing. IBoDefMgrService uses the same prefix, so paths must
 * stay distinct across the two interfaces.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.model.CheckCodeVo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.TreeVo;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** Business object definition read routes. */
@RequestMapping("/bo/def")
@ResponseBody
public interface IBoDefService {
	@RequestMapping("/getTableProfix")
	APIResult<String> getTableProfix();

	@RequestMapping("/get")
	APIResult<BoDefPo> get(String boDefId);

	@RequestMapping("/getByCode")
	APIResult<BoDefPo> getByCode(String boCode);

	@RequestMapping("/getByCodeVersion")
	APIResult<BoDefPo> getByCodeVersion(String boCode, Integer boVersion);

	@RequestMapping("/query")
	APIResult<APIPageList<BoDefPo>> query(APIRequest request) throws Exception;

	@RequestMapping("/queryByCode")
	APIResult<APIPageList<BoDefPo>> queryByCode(APIRequest request) throws Exception;

	@RequestMapping("/manage")
	APIResult<String> manage(String boDefId) throws Exception;

	@RequestMapping("/getJson")
	APIResult<BoDefPo> getJson(String boDefId) throws Exception;

	@RequestMapping("/getJsonByTbl")
	APIResult<BoDefPo> getJsonByTbl(String boDefs, String saveType) throws Exception;

	@RequestMapping("/isNew")
	APIResult<Boolean> isNew(String boDefId) throws Exception;

	/**
	 * The two checkCode overloads differ by parameters, but each needs its own path, hence
	 * /checkCode and /checkCode/vo. The /vo form returns a map of results instead of a single
	 * Boolean.
	 */
	@RequestMapping("/checkCode")
	APIResult<Boolean> checkCode(String boDefId, String boCode, String isMain) throws Exception;

	@RequestMapping("/checkCode/vo")
	APIResult<Map<String, Boolean>> checkCode(CheckCodeVo checkCodeVo) throws Exception;

	@RequestMapping("/checkAttrCode")
	APIResult<Boolean> checkAttrCode(String boDefId) throws Exception;

	@RequestMapping("/getBoTree")
	APIResult<List<TreeVo>> getBoTree(String boDefId, String code) throws Exception;

	@RequestMapping("/queryBoDefByIds")
	APIResult<List<BoDefPo>> queryBoDefByIds(List<String> boDefIds) throws Exception;

	@RequestMapping("/queryBoDef")
	APIResult<APIPageList<BoDefPo>> queryBoDef(APIRequest request) throws Exception;

	@RequestMapping("/findBoDefBySid")
	APIResult<List<BoDefPo>> findBoDefBySid(String boDefId) throws Exception;

	@RequestMapping("/findBoDefByPid")
	APIResult<List<BoDefPo>> findBoDefByPid(String boDefId) throws Exception;

	/**
	 * Returns void instead of an APIResult, so this route has no result wrapper.
	 */
	@RequestMapping("/exportBo")
	void exportBo(List<String> boDefIds) throws Exception;

	@RequestMapping("/findDatasource")
	APIResult<List<DataSourceVo>> findDatasource(APIRequest request) throws Exception;

	/**
	 * Paged table listing that takes an APIRequest. It stands beside the deprecated /queryTable
	 * overload, which takes tableName and dsAlias directly.
	 */
	@RequestMapping("/queryTable/vo")
	APIResult<APIPageList<Table>> queryTable(APIRequest request) throws Exception;

	/**
	 * Takes dsAlias before tableName, the reverse of the deprecated queryTable, so check the
	 * argument order when calling either route.
	 */
	@RequestMapping("/getTable")
	APIResult<Table> getTable(String dsAlias, String tableName) throws Exception;

	@RequestMapping("/queryTable")
	@Deprecated
	APIResult<APIPageList<Table>> queryTable(String tableName, String dsAlias) throws Exception;

	@RequestMapping("/getByFormKey")
	APIResult<BoDefPo> getByFormKey(String formKey) throws Exception;
}
