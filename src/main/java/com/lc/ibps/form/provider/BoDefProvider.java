/*
 * Serves business-object definitions as a Spring service, covering lookups, paged queries, saving,
 * main-version switching, deletion checks, physical table generation and sync, zip import/export,
 * copying and browsing table metadata. Reads go straight to BoDefRepository, while changes are
 * handed to the injected BoDef domain object; all collaborators arrive through setter injection
 * before any endpoint runs. Almost every endpoint builds an APIResult and turns a caught exception
 * into an error state instead of throwing. Table-metadata calls choose a metadata source by
 * datasource alias, may switch on a tenant datasource flag, and reset that context in finally
 * blocks.
 */
package com.lc.ibps.form.provider;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.bo.constants.BoState;
import com.lc.ibps.api.bo.model.IBoDef;
import com.lc.ibps.api.form.model.IFormDef;
import com.lc.ibps.base.bo.constants.DataFormat;
import com.lc.ibps.base.bo.domain.BoDef;
import com.lc.ibps.base.bo.model.CheckCodeVo;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.TreeVo;
import com.lc.ibps.base.bo.repository.BoAttributeRepository;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.strategy.BoDefStrategy;
import com.lc.ibps.base.bo.strategy.BoDefStrategyFactory;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.ZipUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TableMetaUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.framework.utils.PageUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestParameter;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.components.codegen.model.TableModel;
import com.lc.ibps.form.api.IBoDefMgrService;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;
import com.lc.ibps.form.form.repository.FormDefRepository;
import com.lc.ibps.form.service.IBoRemoveService;
import com.lc.ibps.form.vo.BoDefRequestVo;
import com.lc.ibps.saas.utils.TenantDatasourceUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Api(tags="业务对象定义", value="业务对象定义管理")
@Service
public class BoDefProvider extends GenericProvider implements IBoDefService, IBoDefMgrService {

	/**
	 * Repository behind every read-side lookup here, including the definition loaded per id inside
	 * the two deletion checks.
	 */
	private BoDefRepository boDefRepository;
	/**
	 * Used only to resolve the form-to-business-object link in getByFormKey.
	 */
	private FormDefRepository formDefRepository;
	/**
	 * Data source registry that findDatasource lists from.
	 */
	private IDataSource iDataSource;
	/**
	 * Attribute repository that checkAttrCode reads.
	 */
	private BoAttributeRepository boAttributeRepository;
	/**
	 * Default table-metadata source; the metadata endpoints copy it into a local variable and swap
	 * in an alias-specific source when a datasource alias is given, so this field itself is never
	 * reassigned.
	 */
	private BaseTableMeta tableMeta;
	/**
	 * Domain object that carries out definition changes (save, main-version switch, deletion,
	 * table generation, import, category update, copy, relation keeping) and fills datasource
	 * names into loaded definitions.
	 */
	private BoDef boDef;
	/**
	 * Supplies the relation lookups (sub and parent objects, forms, flows, code-generator table
	 * configs) that canDelete and canDeleteWithVersion turn into blocking messages.
	 */
	private IBoRemoveService boRemoveService;

	@Autowired
	public void setBoRemoveService(IBoRemoveService boRemoveService) {
		this.boRemoveService = boRemoveService;
	}

	@Autowired
	public void setBoDefRepository(BoDefRepository boDefRepository) {
		this.boDefRepository = boDefRepository;
	}

	@Autowired
	public void setFormDefRepository(FormDefRepository formDefRepository) {
		this.formDefRepository = formDefRepository;
	}

	@Autowired
	public void setiDataSource(IDataSource iDataSource) {
		this.iDataSource = iDataSource;
	}

	@Autowired
	public void setBoAttributeRepository(BoAttributeRepository boAttributeRepository) {
		this.boAttributeRepository = boAttributeRepository;
	}

	@Autowired
	public void setTableMeta(BaseTableMeta tableMeta) {
		this.tableMeta = tableMeta;
	}

	@Autowired
	public void setBoDef(BoDef boDef) {
		this.boDef = boDef;
	}

	@ApiOperation(value="查询业务对象表前缀", notes="查询业务对象表前缀")
	@Override
	public APIResult<String> getTableProfix() {
		APIResult<String> result=new APIResult<String>();
		try {
			// Reads the configured prefix under "business.table.profix", falling back to "T_" when
			// the property is absent.
			String profix = AppUtil.getProperty("business.table.profix", "T_", true);
			result.setData(profix);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="根据Id查询业务对象定义信息", notes="根据传入id查询，并返回业务对象定义信息")
	@Override
	public APIResult<BoDefPo> get(@ApiParam(name="boDefId",value="业务对象定义id",required=true)@RequestParam(name="boDefId",required=true) String boDefId){
		APIResult<BoDefPo> result=new APIResult<BoDefPo>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.get()--->params={}", StringUtil.isNotEmpty(boDefId)?boDefId:"");
			}
			// A missing id is not reported as an error here; the result simply carries whatever
			// the repository returns.
			BoDefPo boDefPo = boDefRepository.get(boDefId);
			result.setData(boDefPo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="根据编码查询业务对象定义信息", notes="根据传入编码查询，并返回业务对象定义信息")
	@Override
	public APIResult<BoDefPo> getByCode(@ApiParam(name="boCode",value="业务对象定义编码",required=true)@RequestParam(name="boCode",required=true) String boCode){
		APIResult<BoDefPo> result=new APIResult<BoDefPo>();
		try {
			// Looks up by code alone; getByCodeVersion below is the variant that also pins a
			// version number.
			BoDefPo boDefPo = boDefRepository.getByCode(boCode);
			result.setData(boDefPo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="根据编码查询业务对象定义信息", notes="根据传入编码查询，并返回业务对象定义信息")
	@Override
	public APIResult<BoDefPo> getByCodeVersion(
			@ApiParam(name="boCode",value="业务对象定义编码",required=true)@RequestParam(name="boCode",required=true) String boCode,
			@ApiParam(name="boVersion",value="业务对象定义版本",required=true)@RequestParam(name="boVersion",required=true) Integer boVersion){
		APIResult<BoDefPo> result=new APIResult<BoDefPo>();
		try {
			// The code/version pair selects one specific version of a definition.
			BoDefPo boDefPo = boDefRepository.getByCode(boCode,boVersion);
			result.setData(boDefPo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="查询业务对象定义列表(分页条件查询)数据", notes="查询业务对象定义列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BoDefPo>> query(@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true) APIRequest request) throws Exception{
		APIResult<APIPageList<BoDefPo>> result=new APIResult<APIPageList<BoDefPo>>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.query()--->params={}", BeanUtils.isNotEmpty(request.getParameters())?request.getParameters().toString():"");
			}
			QueryFilter queryFilter = getQueryFilter(request);
			// Only rows flagged as main version (is_main_ = Y) are listed, so each code's other
			// versions are counted below instead of appearing as separate rows.
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);
			List<BoDefPo> list = boDefRepository.query(queryFilter);
			// One extra repository call per row fills the version count; a page of 20 definitions
			// therefore costs the list query plus 20 count queries.
			for (BoDefPo boDef : list) {
				boDef.setVersionCount(boDefRepository.getVersionCountCode(boDef.getCode()));
			}
			APIPageList<BoDefPo> pageList = getAPIPageList(list);
			result.setData(pageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="根据对象编码查询业务对象定义列表数据", notes="根据对象编码查询业务对象定义列表数据")
	@Override
	public APIResult<APIPageList<BoDefPo>> queryByCode(@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true)APIRequest request) throws Exception{
		APIResult<APIPageList<BoDefPo>> result=new APIResult<APIPageList<BoDefPo>>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.queryByCode()--->params={}", BeanUtils.isNotEmpty(request.getParameters())?request.getParameters().toString():"");
			}
			QueryFilter queryFilter = getQueryFilter(request);
			// Unlike query, no main-version filter is added, so every version matching the code is
			// returned.
			List<APIRequestParameter> params = request.getParameters();
			if (BeanUtils.isNotEmpty(params)) {
				for (APIRequestParameter apiRequestParameter : params) {
					// Each parameter keyed "code" adds an equality filter on code_; other
					// parameters only take effect through getQueryFilter.
					if("code".equals(apiRequestParameter.getKey())){
						queryFilter.addFilterWithRealValue("code_", apiRequestParameter.getValue(), apiRequestParameter.getValue(), QueryOP.EQUAL);
					}
				}
			}
			List<BoDefPo> boDefList = boDefRepository.query(queryFilter);
			APIPageList<BoDefPo> pageList= getAPIPageList(boDefList);
			result.setData(pageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="管理业务对象定义信息", notes="管理对象定义数据")
	@Override
	public APIResult<String> manage(@ApiParam(name="boDefId",value="业务对象定义id",required=true)@RequestParam(name="boDefId",required=true) String boDefId) throws Exception{
		APIResult<String> result=new APIResult<String>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.manage()--->params={}", StringUtil.isNotEmpty(boDefId)?boDefId:"");
			}
			// Loads the definition with its structure by definition id, then fills the datasource
			// name before serializing so the JSON carries it.
			BoDefPo po = boDefRepository.getByDefId(boDefId);
			boDef.fillDsName(po);
			// The Jackson strategy turns the loaded definition into a JSON string, which is
			// returned as-is rather than as an object.
			BoDefStrategy boDefStrategy = BoDefStrategyFactory.get(DataFormat.JACKSON);
			String json = boDefStrategy.load(po);
			result.setData(json);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="业务对象定义明细信息", notes="业务对象明细信息")
	@Override
	public APIResult<BoDefPo> getJson(@ApiParam(name="boDefId",value="业务对象定义id",required=true)@RequestParam(name="boDefId",required=true)String boDefId) throws Exception{
		APIResult<BoDefPo> result = new APIResult<BoDefPo>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.getJson()--->boDefId={}", boDefId);
			}
			// Same load and datasource-name fill as manage, but returned as the object without
			// serialization.
			BoDefPo boDefPo = boDefRepository.getByDefId(boDefId);
			boDef.fillDsName(boDefPo);
			result.setData(boDefPo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="构建Po对象", notes="构建Po对象")
	@Override
	public APIResult<BoDefPo> getJsonByTbl(
			@ApiParam(name="boDefs",value="业务对象json数据",required=true)@RequestParam(name="boDefs",required=true)String boDefs,
			@ApiParam(name="saveType",value="保存类型",required=false)@RequestParam(name="saveType",required=false,defaultValue="save")String saveType) throws Exception{
		APIResult<BoDefPo> result=new APIResult<BoDefPo>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.save()--->boDefId={},saveType={}", boDefs, saveType);
			}
			// Builds a definition object from the JSON text and save type without persisting
			// anything; saveType defaults to "save" when the parameter is omitted.
			BoDefPo boDef=BoDefBuilder.buildFromDB(boDefs, saveType);
			result.setData(boDef);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	/**
	 * 构建Po对象
	 */
	@ApiOperation(value="构建Po对象", notes="构建Po对象")
	public APIResult<BoDefPo> getJsonByTblVo(
			@ApiParam(name="boDefRequestVo",value="业务对象定义子对象json数据",required=true) @RequestBody(required=true) BoDefRequestVo boDefRequestVo){
		APIResult<BoDefPo> result = new APIResult<BoDefPo>();
		try {
			// A blank save type falls back to "save"; the returned result replaces the local one,
			// and getJsonByTbl has already turned its own failures into an error state, so the
			// catch here only sees failures raised before that call.
			result = getJsonByTbl(boDefRequestVo.getBoDefs(), StringUtil.isNotBlank(boDefRequestVo.getSaveType())?boDefRequestVo.getSaveType():"save");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@Signature
	@ApiOperation(value="设置主版本", notes="设置主版本",extensions=@Extension(properties=@ExtensionProperty(name="submitCtrl",value="Y")))
	@Override
	public APIResult<Void> setMainVersion(@ApiParam(name="boDefId",value="业务对象定义id",required=true)@RequestParam(name="boDefId",required=true) String boDefId) throws Exception{
		APIResult<Void> result=new APIResult<Void>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.setMainVersion()--->params={}", boDefId);
			}
			// The second argument is passed as null; which version becomes main is decided
			// entirely by the domain object from the definition id.
			boDef.setMainVersion(boDefId,null);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.setMainVersion"));
			// The id is echoed back as a variable so callers can refresh that definition.
			result.addVariable("boDefId", boDefId);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}
	
	/**
	 * 保存业务对象信息
	 */
	@Signature
	@ApiOperation(value="保存业务对象信息", notes="保存业务对象信息",extensions=@Extension(properties=@ExtensionProperty(name="submitCtrl",value="Y")))
	public APIResult<Void> saveVo(
			@ApiParam(name="boDefRequestVo",value="业务对象定义子对象json数据",required=true)@RequestBody(required=true)BoDefRequestVo boDefRequestVo){
		APIResult<Void> result=new APIResult<Void>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.save()--->boDefs={},saveType={}", boDefRequestVo.getBoDefs(), boDefRequestVo.getSaveType());
			}
			// Unlike getJsonByTblVo, a blank save type is rejected here instead of defaulting to
			// "save".
			if(StringUtil.isBlank(boDefRequestVo.getSaveType())){
				throw new BaseException(StateEnum.ERROR_FORM_BO_SAVE_TYPE_NULL.getCode(), StateEnum.ERROR_FORM_BO_SAVE_TYPE_NULL.getText());
			}
			// The JSON is built into a definition and then saved through the domain object;
			// building happens first so malformed input fails before any write.
			BoDefPo po = BoDefBuilder.build(boDefRequestVo.getBoDefs(), boDefRequestVo.getSaveType());
			boDef.save(po);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.saveVo"));
			// The id is read after save, so the returned variable is whatever id the saved object
			// holds at that point.
			result.addVariable("bodefId", po.getId());
		} catch (Exception e) {
			// The only endpoint in this class that uses the deep variant of exception mapping.
			setDeepExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="查询是否新对象", notes="查询是否新对象")
	@Override
	public APIResult<Boolean> isNew(@ApiParam(name="boDefId",value="业务对象定义Id",required=true)@RequestParam(name="boDefId",required=true) String boDefId) throws Exception{
		APIResult<Boolean> result = new APIResult<Boolean>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.isNew()--->boDefId={}", boDefId);
			}
			// Data is false, with the error message, when the stored state equals BoState.NEW's
			// value, and true with the normal message for any other state; a failed lookup ends in
			// the catch.
			BoDefPo boDefPo = boDefRepository.getByDefId(boDefId);
			if(BoState.NEW.getValue().equals(boDefPo.getState())){
				result.setData(false);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.isNew.error"));
			}else{
				result.setData(true);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.isNew"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@Signature
	@ApiOperation(value="批量删除业务对象定义", notes="批量删除业务对象定义",extensions=@Extension(properties=@ExtensionProperty(name="submitCtrl",value="Y")))
	@Override
	public APIResult<Void> remove(@ApiParam(name="boDefIds",value="业务对象定义Id数组",required=true)@RequestParam(name="boDefIds",required=true)String[] boDefIds,
			@ApiParam(name="rmType",value="删除方式",required=false)@RequestParam(name="rmType",required=false,defaultValue="all") String rmType,
			@ApiParam(name="是否清除",value="是否清除",required=false)@RequestParam(name="clean",required=false,defaultValue="false") boolean clean) throws Exception{
		APIResult<Void> result = new APIResult<Void>();
		try {
			if(logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.remove()--->boDefIds={},rmType={},clean={}", boDefIds,rmType,clean);
			}
			
			Map<String, String> map = null;
			// rmType is compared case-insensitively; "all" (also the default) runs the full
			// relation check, and any other value runs the per-version check, which also refuses
			// main versions.
			if("all".equalsIgnoreCase(rmType)){
				//是否可以删除
				map = canDelete(boDefIds);
			}else{
				//获取自己不能删除的对象，要求父子关系
				map = canDeleteWithVersion(boDefIds);
			}
			
			// Deletion runs only when no blocking message was produced, which means every
			// requested id passed; then all given ids are deleted. Example: ids [a, b] where b has
			// a form yields message non-empty, state WARN, canDeleteBoIds "a", and nothing is
			// deleted.
			if(!StringUtil.isNotEmpty(map.get("message"))) {
				boDef.deleteByIds(rmType,clean, boDefIds);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.remove"));
				
				// Warnings come only from canDelete's parent-object check; canDeleteWithVersion
				// returns no "warning" key, so in that mode this branch never adds a variable.
				if(StringUtil.isNotEmpty(map.get("warning"))){
					result.addVariable("warning", map.get("warning"));
				}
			}else{
				// The blocked case is reported as a warning state, not an exception, with the
				// deletable ids as a comma-joined string and the numbered message as the cause.
				result.setState(StateEnum.WARN.getCode());
				result.addVariable("canDeleteBoIds", map.get("canDeleteBoIds"));
				result.setCause(map.get("message"));
			}
			
			
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		} 
		return result;
	}

	@ApiOperation(value="检查是否重复标识", notes="检查是否重复标识")
	@Override
	public APIResult<Boolean> checkCode(@ApiParam(name="boDefId",value="业务对象定义Id",required=true)@RequestParam(name="boDefId",required=true) String boDefId,
			@ApiParam(name="boCode",value="业务对象编码",required=true)@RequestParam(name="boCode",required=true) String boCode,
			@ApiParam(name="isMain",value="",required=true)@RequestParam(name="isMain",required=true)String isMain) throws Exception {
		APIResult<Boolean> result = new APIResult<Boolean>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.checkCode()--->boDefId={},boCode={},isMain={}", boDefId,boCode,isMain);
			}
			// Data true means the code may be used; it is false only when isMain is "Y" and the
			// repository reports the code as existing, so a non-main check always yields true. A
			// null isMain throws and ends in the error result.
			boolean isExists = boDefRepository.isExistsCode(boCode,isMain,boDefId);
			if(isMain.equalsIgnoreCase("Y") && isExists){
				result.setData(false);
			}else{
				result.setData(true);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="检查是否重复标识", notes="检查是否重复标识")
	@Override
	public APIResult<Map<String, Boolean>> checkCode(@ApiParam(name="checkCodeVo",value="检查对象",required=true)@RequestBody(required=true)CheckCodeVo checkCodeVo) throws Exception {
		APIResult<Map<String, Boolean>> result = new APIResult<Map<String, Boolean>>();
		try {
			// Checks several codes at once; the returned map is passed through unchanged.
			Map<String, Boolean> resultMap = boDefRepository.isExistsOfMap(checkCodeVo);
			result.setData(resultMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="检查业务对象是否存在", notes="检查业务对象是否存在")
	@Override
	public APIResult<Boolean> checkAttrCode(@ApiParam(name="boDefId",value="业务对象定义Id",required=false)@RequestParam(name="boDefId",required=false,defaultValue="") String boDefId) throws Exception {
		APIResult<Boolean> result = new APIResult<Boolean>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.checkCode()--->boDefId={}", boDefId);
			}
			// With the default empty boDefId nothing is looked up and the result carries no data
			// at all.
			if(StringUtil.isNotEmpty(boDefId)){
				// The id is used as an attribute key; data is false when such an attribute exists
				// and true when none is found.
				BoAttributePo po = boAttributeRepository.get(boDefId);
				if(BeanUtils.isNotEmpty(po)){
					result.setData(false);
				}else{
					result.setData(true);
				}
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@Signature
	@ApiOperation(value="创建业务对象的物理表和相应信息记录", notes="创建业务对象的物理表和相应信息记录",extensions=@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> genBOTable(@ApiParam(name="boDefId",value="业务对象定义Id",required=true)@RequestParam(name="boDefId",required=true) String boDefId) throws Exception {
		APIResult<Void> result=new APIResult<Void>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.genBoTable()--->param={}", boDefId);
			}
			BoDefPo po = boDefRepository.getByDefId(boDefId);
			// Generation is refused only when a table name is set and that table already exists in
			// the default metadata source; a blank table name skips the check entirely.
			if(StringUtil.isNotBlank(po.getTblName()) && tableMeta.isTableExist(po.getTblName())){
				throw new BaseException(StateEnum.ERROR_FORM_BO_TABLE_ALREADY_EXISTS.getCode(), String.format(StateEnum.ERROR_FORM_BO_TABLE_ALREADY_EXISTS.getText(), po.getTblName()),po.getTblName());
			}
            boDef.genBoTable(po);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.genBOTable"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@Signature
	@ApiOperation(value="同步外部数据表结构", notes="同步外部数据表结构",extensions=@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Boolean> syncBoTable(@ApiParam(name="boDefId",value="业务对象定义Id",required=true)@RequestParam(name="boDefId",required=true) String boDefId) throws Exception {
		APIResult<Boolean> result=new APIResult<Boolean>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.syncBoTable()--->param={}", boDefId);
			}
			// Collects the live table for this definition and each nested sub-definition, rewrites
			// the definition from those tables, then saves it; findTable throws on the first
			// missing table, so nothing is saved in that case.
			BoDefPo po = boDefRepository.getByDefId(boDefId);
			Map<String,Table> tableMap=new HashMap<String,Table>();
			findTable(po, tableMap);
			BoDefBuilder.updateFromTable(po, tableMap);
			boDef.save(po);
			result.setData(true);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.syncBoTable"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="获取bo树", notes="获取bo树")
	@Override
	public APIResult<List<TreeVo>> getBoTree(@ApiParam(name="boDefId",value="业务对象定义Id",required=false)@RequestParam(name="boDefId",required=false) String boDefId,
			@ApiParam(name="code",value="业务对象定义编码",required=false)@RequestParam(name="code",required=false) String code) throws Exception {
		APIResult<List<TreeVo>> result = new APIResult<List<TreeVo>>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.getBoTree()--->boDefId={},code={}", boDefId,code);
			}
			BoDefPo po = null;
			// A definition id takes precedence over a code; when both are blank the tree builder
			// receives null together with the root marker "0".
			if(StringUtil.isNotBlank(boDefId)){
				po = boDefRepository.getByDefId(boDefId);
			}else if(StringUtil.isNotBlank(code)){
				po = boDefRepository.getByCode(code);
			}
			result.setData(BoDefBuilder.buildBoTree(po,"0"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="业务对象定义列表", notes="业务对象定义列表")
	@Override
	public APIResult<List<BoDefPo>> queryBoDefByIds(
			@ApiParam(name="boDefIds",value="业务对象定义Id数组",required=true)@RequestParam(name="boDefIds",required=true) List<String> boDefIds) throws Exception{
		APIResult<List<BoDefPo>> result = new APIResult<List<BoDefPo>>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.queryBoDefByIds()--->boDefIds={}",boDefIds);
			}
			List<BoDefPo> boDefList = boDefRepository.findByIds(boDefIds);
			result.setData(boDefList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;	
	}
	
	@ApiOperation(value="查询上一级或者下一级业务对象定义", notes="查询上一级或者下一级业务对象定义，type值为sub查询上一级，up查询下一级")
	@Override
	public APIResult<APIPageList<BoDefPo>> queryBoDef(@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true) APIRequest request) throws Exception{
		APIResult<APIPageList<BoDefPo>> result = new APIResult<APIPageList<BoDefPo>>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.queryBoDefBySid()--->params={}",BeanUtils.isNotEmpty(request.getParameters())?request.getParameters().toString():"");
			}
			QueryFilter queryFilter = getQueryFilter(request);
			// type defaults to "sub"; findBoDefBySid and findBoDefByPid below are fixed-type
			// shortcuts for "sub" and "up".
			String boDefId = RequestUtil.getString(request, "boDefId");
			String type = RequestUtil.getString(request, "type","sub");
			List<BoDefPo> bodefList = boDefRepository.findById(boDefId,type);
			Page page = queryFilter.getPage();
			// The repository returns the full list, which is paged in memory using the request's
			// page number and size; a request without a page gets the whole list.
			APIPageList<BoDefPo> data = getAPIPageList(page == null ? bodefList : PageUtil.buildList(bodefList, page.getPageNo(), page.getPageSize(), bodefList.size()));
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;	
	}

	@ApiOperation(value="查询上一级业务对象定义", notes="查询上一级业务对象定义")
	@Override
	public APIResult<List<BoDefPo>> findBoDefBySid(
			@ApiParam(name="boDefId",value="业务对象定义Id",required=true)@RequestParam(name="boDefId",required=true) String boDefId) throws Exception {
		APIResult<List<BoDefPo>> result = new APIResult<List<BoDefPo>>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.findBoDefBySid()--->boDefId={}", boDefId);
			}
			List<BoDefPo> bodefList = boDefRepository.findById(boDefId,"sub");
			result.setData(bodefList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="查询下一级业务对象定义", notes="查询下一级业务对象定义")
	@Override
	public APIResult<List<BoDefPo>> findBoDefByPid(
			@ApiParam(name="boDefId",value="业务对象定义Id",required=true)@RequestParam(name="boDefId",required=true) String boDefId)throws Exception {
		APIResult<List<BoDefPo>> result = new APIResult<List<BoDefPo>>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.findBoDefByPid()--->boDefId={}", boDefId);
			}
			List<BoDefPo> bodefList = boDefRepository.findById(boDefId,"up");
			result.setData(bodefList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="导出业务对象定义", notes="导出业务对象定义")
	@Override
	public void exportBo(@ApiParam(name="boDefIds",value="业务对象定义Id数组", required=true,example="333:111:222,333:111;555:222;666;444\r\n逗号作为列表boDefIds的分隔符；冒号作为业务对象上下级分隔符，顺序分别是当前对象:上级对象:下对象,共三段；分号作为某级别对象复数的分隔符，例如两个子级业务对象等") @RequestParam(name="boDefIds",required=true) List<String> boDefIds) throws Exception {
		String realFilePath = null;
		String zipFilePath = null;
		try {			
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.exportBo()--->boDefIds={}", boDefIds);
			}
			// Each export works in its own temp directory, rootRealPath/boDef_<unique id>, so
			// concurrent exports do not collide.
			String rootRealPath = AppFileUtil.getRealPath(StringUtil.build("/",AppFileUtil.TEMP_PATH));
			String uuid = UniqueIdUtil.getId();
			String fileName = StringUtil.build("boDef_",uuid);
			realFilePath = StringUtil.build(rootRealPath,File.separator,fileName);
			// The repository writes the exported definitions into that directory, which is then
			// zipped; the archive is expected beside it as rootRealPath/boDef_<unique id>.zip.
			boDefRepository.exportBo(boDefIds,realFilePath);
			ZipUtil.zip(realFilePath, true);
			String zipFileName = StringUtil.build(fileName,".zip");
			zipFilePath = StringUtil.build(rootRealPath,File.separator,zipFileName);
			// The zip is streamed straight to the HTTP response, which is why this endpoint
			// returns void instead of an APIResult.
			com.lc.ibps.base.web.util.RequestUtil.downLoadFile(getRequest(), getResponse(), zipFilePath, zipFileName);
		}catch(Exception e){
			// Failures are only logged; the caller receives no error result.
			logger.error("/bo/def/exportBo", e);
		}finally{
			// Temp files are removed whether or not the download worked; zipFilePath is still null
			// when the failure happened before the archive name was built, so only the directory
			// is removed then.
			if(realFilePath!=null){
				File boDir = new File(realFilePath);
				if(boDir.exists()){
					FileUtil.deleteDir(boDir);
				}
				if(zipFilePath!=null){
					File boZip = new File(zipFilePath);
					if(boZip.exists()){
						FileUtil.deleteFile(zipFilePath);
					}
				}
			}
		}
	}

	@Signature
	@ApiOperation(value="导入业务对象定义", notes="导入业务对象定义",extensions=@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> importBo(@ApiParam(name="file",value="业务对象定义文件",required=true)@RequestParam(name="file",required=true) MultipartFile file,
			@ApiParam(name="typeId",value="分类类型Id",required=false)@RequestParam(name="typeId",required=false)String typeId) throws Exception {
		APIResult<Void> result=new APIResult<Void>();
		String unZipFilePath = null;
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.importBo()--->file={}", BeanUtils.isNotEmpty(file)?file.getSize():0);
			}
			// The upload is unpacked to a temp location and the domain object imports from there
			// into the given category, which may be null.
			unZipFilePath = AppFileUtil.unZipFile(file);
			boDef.importBo(unZipFilePath,typeId);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.importBo"));
		} catch (Exception e){
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}finally {
			// If unzipping failed, unZipFilePath is null and new File(null) throws; the empty
			// catch absorbs that and any other cleanup error so the result is unaffected.
			try {
				File boDir = new File(unZipFilePath);
				if(boDir.exists()){
					FileUtil.deleteDir(boDir);
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	@ApiOperation(value="获取已存在的表信息", notes="获取已存在的表信息")
	@Override
	public APIResult<List<DataSourceVo>> findDatasource(@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true)APIRequest request) throws Exception {
		APIResult<List<DataSourceVo>> result = new APIResult<List<DataSourceVo>>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.queryByCode()--->params={}", BeanUtils.isNotEmpty(request.getParameters())?request.getParameters().toString():"");
			}
			QueryFilter queryFilter = getQueryFilter(request);
			// Only data sources whose STATUS is "actived" are listed.
			queryFilter.addParamsFilter("STATUS", "actived");
			List<DataSourceVo> dataSourceList = iDataSource.findDataSources(queryFilter);
			// Sensitive attributes are stripped from the data source entries before they are
			// returned.
			dataSourceList = DataSourceXmlUtil.removeSensitiveAttibutes(dataSourceList);
			result.setData(dataSourceList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="获取表信息", notes="获取表信息，不分页")
	@Override
	public APIResult<APIPageList<Table>> queryTable(@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true) APIRequest request) throws Exception{
		APIResult<APIPageList<Table>> result = new APIResult<APIPageList<Table>>();
		// A local copy is used so an alias-specific metadata source never replaces the shared
		// field.
		BaseTableMeta meta = tableMeta;
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String tableName = request.getParameter("tableName");
			String dsAlias = request.getParameter("dsAlias");
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.queryTable()--->tableName={},dsAlias={}",tableName,dsAlias);
			}
			if(StringUtil.isNotEmpty(dsAlias)){
				meta = TableMetaUtil.getTableMetaByDsAlias(dsAlias);
			}
			// Tenant handling applies only when tenancy is enabled and the current tenant id is
			// not "-999".
			boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId());
			if(isTenant){
				// The tenant datasource flag is raised only when, in addition, the jdbctemplate
				// property is true (default false) and the alias is authorized for the tenant.
				boolean isAuth = TenantDatasourceUtil.isAuth(dsAlias);
				boolean isJdbctemplate = AppUtil.getProperty("db.tenant.datasource.jdbctemplate", Boolean.class, false);
				if(isTenant && isJdbctemplate && isAuth){
					TenantContext.setTenantDatasource(true);
				}
			}
			// The alias is set on the chosen metadata source before lookup and must be removed
			// from that same object afterwards, which the finally block does.
			meta.setCurrentAlias(dsAlias);
			// Paging comes from the request's query filter, so this variant can return a single
			// page of tables.
			List<Table> list = meta.getTableModelByName(false,tableName,queryFilter.getPage());
			APIPageList<Table> tableList = getAPIPageList(list);
			result.setData(tableList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		} finally {
			meta.removeCurrentAlias();
			TenantContext.clearTenantDatasource();
	        DbContextHolder.clearDataSource();
		}
		return result;
	}

	@ApiOperation(value="获取指定表信息", notes="获取指定表信息")
	@Override
	public APIResult<Table> getTable(
			@ApiParam(name="dsAlias",value="数据源别名",required=false)@RequestParam(name="dsAlias",required=false,defaultValue="") String dsAlias,
			@ApiParam(name="tableName",value="表名",required=true)@RequestParam(name="tableName",required=true) String tableName) throws Exception{
		APIResult<Table> result = new APIResult<Table>();
		BaseTableMeta meta = tableMeta;
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.queryTable()--->tableName={},dsAlias={}",tableName,dsAlias);
			}
			if(StringUtil.isNotEmpty(dsAlias)){
				meta = TableMetaUtil.getTableMetaByDsAlias(dsAlias);
			}
			boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId());
			if(isTenant){
				boolean isAuth = TenantDatasourceUtil.isAuth(dsAlias);
				boolean isJdbctemplate = AppUtil.getProperty("db.tenant.datasource.jdbctemplate", Boolean.class, false);
				if(isTenant && isJdbctemplate && isAuth){
					TenantContext.setTenantDatasource(true);
				}
			}
			meta.setCurrentAlias(dsAlias);
			// The single table is wrapped in a list only because createDefaultDataFormat works on
			// lists; it fills default formats on the returned table.
			Table table = meta.getTableByName(tableName);
			TableMetaUtil.createDefaultDataFormat(Lists.newArrayList(table));
			result.setData(table);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		} finally {
			meta.removeCurrentAlias();
			TenantContext.clearTenantDatasource();
	        DbContextHolder.clearDataSource();
		}
		return result;
	}

	@Deprecated
	@ApiOperation(value="获取表信息", notes="获取表信息，不分页")
	@Override
	public APIResult<APIPageList<Table>> queryTable(
			@ApiParam(name="tableName",value="表名",required=false)@RequestParam(name="tableName",required=false,defaultValue="") String tableName,
			@ApiParam(name="dsAlias",value="数据源别名",required=false)@RequestParam(name="dsAlias",required=false,defaultValue="") String dsAlias) throws Exception{
		// This deprecated variant does no tenant datasource handling and no paging; accordingly
		// its finally block clears only the alias and DbContextHolder.
		APIResult<APIPageList<Table>> result = new APIResult<APIPageList<Table>>();
		BaseTableMeta meta = tableMeta;
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.queryTable()--->tableName={},dsAlias={}",tableName,dsAlias);
			}
			if(StringUtil.isNotEmpty(dsAlias)){
				meta = TableMetaUtil.getTableMetaByDsAlias(dsAlias);
			}
			meta.setCurrentAlias(dsAlias);
			List<Table> list = meta.getTableModelByName(tableName);
			APIPageList<Table> tableList = getAPIPageList(list);
			result.setData(tableList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		} finally {
			meta.removeCurrentAlias();
			DbContextHolder.clearDataSource();
		}
		return result;
	}

	@Signature
	@ApiOperation(value="设置分类", notes="设置分类",extensions=@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> setCategory(@ApiParam(name="typeId",value="分类类型Id",required=true)@RequestParam(name="typeId",required=true) String typeId,
			@ApiParam(name="boDefIds",value="业务对象定义Id数组",required=true)@RequestParam(name="boDefIds",required=true) List<String> boDefIds) throws Exception {
		APIResult<Void> result = new APIResult<Void>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.setCategory()--->typeId= {} ,boDefIds= {}",typeId,boDefIds);
			}
			// The same category id is applied to every listed definition.
			boDef.updateDefineType(typeId, boDefIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.setCategory"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		} 
		return result;
	}

	@Signature
	@ApiOperation(value="复制业务对象", notes="复制业务对象",extensions=@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> copy(@ApiParam(name="boDefId",value="业务对象Id",required=true)@RequestParam(name="boDefId",required=true) String boDefId,
			@ApiParam(name="boCode",value="业务对象编码,",required=true)@RequestParam(name="boCode",required=true) String boCode,
			@ApiParam(name="defName",value="业务对象名称",required=true)@RequestParam(name="defName",required=true) String defName,
			@ApiParam(name="cascade",value="是否级联复制",required=false)@RequestParam(name="cascade",required=false, defaultValue="false") boolean cascade) throws Exception {
		APIResult<Void> result = new APIResult<Void>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.setCategory()--->boDefId= {} ,boCode= {} ,defName={} ,cascade={} ",boDefId,boCode,defName,cascade);
			}
			// The current user's id is passed along with the new code and name; cascade decides in
			// the domain object whether related definitions are copied too.
			boDef.copy(boDefId, boCode, defName, cascade, ContextUtil.getCurrentUserId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.copy"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		} 
		return result;
	}
	
	/**
	 * Resolves the live table for a definition and, recursively, for each sub-definition, storing
	 * each under its definition id. The table is looked up by the definition's code, not its table
	 * name, and a blank datasource alias falls back to the default alias.
	 */
	private void findTable(BoDefPo po,Map<String,Table> tableMap) {
		String dsAlias = po.getDsAlias();
		if(StringUtil.isBlank(dsAlias)){
			dsAlias = DataSourceUtil.getDefaultDsAlias();
		}
		BaseTableMeta meta = this.tableMeta;
		// If even the default alias is blank the shared default metadata source is used.
		if(StringUtil.isNotBlank(dsAlias)){
			meta = TableMetaUtil.getTableMetaByDsAlias(dsAlias);
		}
		try{
			// Same tenant switch as queryTable: enabled tenancy, tenant id other than "-999",
			// jdbctemplate property true and an authorized alias.
			boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId());
			if(isTenant){
				boolean isAuth = TenantDatasourceUtil.isAuth(dsAlias);
				boolean isJdbctemplate = AppUtil.getProperty("db.tenant.datasource.jdbctemplate", Boolean.class, false);
				if(isTenant && isJdbctemplate && isAuth){
					TenantContext.setTenantDatasource(true);
				}
			}
			String tableName = po.getCode();
			meta.setCurrentAlias(dsAlias);
			List<Table> tables = meta.getTableModelByName(tableName);
			// A missing table aborts the whole walk with an exception naming the table, so callers
			// never get a partial map.
			if(BeanUtils.isEmpty(tables)){
				throw new BaseException(StateEnum.ERROR_FORM_EXTERNAL_DATA_SHEET_NOT_EXIST.getCode(), String.format(StateEnum.ERROR_FORM_EXTERNAL_DATA_SHEET_NOT_EXIST.getText(), tableName),tableName);
			}
			// Only the first matching table is kept; an id seen twice would overwrite its earlier
			// entry.
			tableMap.put(po.getId(), tables.get(0));
		}finally{
			// The context is cleared before recursing, so each sub-definition sets its own alias
			// and tenant flag from its own datasource.
			meta.removeCurrentAlias();
			TenantContext.clearTenantDatasource();
	        DbContextHolder.clearDataSource();
		}
		List<BoDefPo> subDefs = po.getSubDefList();
		if(BeanUtils.isNotEmpty(subDefs)){
			for(BoDefPo subDef:subDefs){
				findTable(subDef, tableMap);
			}
		}
	}
	
	/**
	 * 判断是否可以删除
	 */
	private Map<String, String> canDelete(String[] ids) {
		// 是否有子业务对象
		// 是否有父业务对象关联表单
		// 是否有表单使用
		// 是否有流程使用
		// 是否有代码生成器表配置
		StringBuilder message = new StringBuilder();
		// Warnings never block deletion; only entries in message do.
		StringBuilder warning = new StringBuilder();
		StringBuilder names = null;
		List<String> canDeleteBoIds = new ArrayList<>();
		// The counter is shared across all ids, so messages are numbered through the whole batch;
		// for example, a first id with sub-objects and a form gives items 1 and 2, and a second id
		// with a flow gives item 3.
		int number = 1;
		for (String id : ids) {
			boolean isRel = false;
			// 保存关联对象名称
			names = new StringBuilder(0);

			// The relation lookups take arrays, so each id is checked on its own as a one-element
			// array.
			String[] idArr = new String[] { id };
			// The definition is loaded only to put its name into the messages.
			BoDefPo boDef = boDefRepository.get(id);

			// 是否有子业务对象
			List<IBoDef> relationBoDefList = boRemoveService.findSubRelationBoDefByBoId(idArr);
			if (BeanUtils.isNotEmpty(relationBoDefList)) {
				for (Iterator<IBoDef> iterator = relationBoDefList.iterator(); iterator.hasNext();) {
					IBoDef obj = iterator.next();
					// Each entry is written as " name:code", separated by commas except after the
					// last.
					names.append(" ").append(obj.getName()).append(":").append(obj.getCode());
					if (iterator.hasNext()) {
						names.append(",");
					}
				}
				message.append(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.canDelete.ex.subBo", number++, boDef.getName(),names.toString()));
				names.setLength(0);
				isRel = true;
			}

			// 是否有父业务对象
			List<IBoDef> fatherRelationBoDefList = boRemoveService.findRelationBoDefByBoId(idArr);
			if (BeanUtils.isNotEmpty(fatherRelationBoDefList)) {
				for (Iterator<IBoDef> iterator = fatherRelationBoDefList.iterator(); iterator.hasNext();) {
					IBoDef obj = iterator.next();
					
					// Every parent object adds a warning regardless; a parent blocks deletion only
					// when it is itself bound to forms.
					warning.append(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.canDelete.warn.rel", boDef.getName(), obj.getName(), obj.getVersion()));
					
					// Forms are looked up by the parent's id, not by the id being deleted.
					List<IFormDef> relationFormDefList = boRemoveService.findRelationFormDefByBoId(new String[] { obj.getId() });
					if (BeanUtils.isNotEmpty(relationFormDefList)) {
						for (Iterator<IFormDef> formIterator = relationFormDefList.iterator(); formIterator.hasNext();) {
							IFormDef formDef = formIterator.next();
							names.append(" ").append(formDef.getName()).append(":").append(formDef.getKey());
							if (formIterator.hasNext()) {
								names.append(",");
							}
						}
						message.append(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.canDelete.ex.parent.form", number++, boDef.getName(), obj.getName(), names.toString()));
						names.setLength(0);
						isRel = true;
					}
				}
			}

			// 是否有表单
			List<IFormDef> relationFormDefList = boRemoveService.findRelationFormDefByBoId(idArr);
			if (BeanUtils.isNotEmpty(relationFormDefList)) {
				for (Iterator<IFormDef> iterator = relationFormDefList.iterator(); iterator.hasNext();) {
					IFormDef formDef = iterator.next();
					names.append(" ").append(formDef.getName()).append(":").append(formDef.getKey());
					if (iterator.hasNext()) {
						names.append(",");
					}
				}
				message.append(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.canDelete.ex.form", number++, boDef.getName(), names.toString()));
				names.setLength(0);
				isRel = true;
			}
			// 是否有流程
			List<IBpmDefine> relationBpmDefDefList = boRemoveService.findRelationBpmDefByBoId(idArr);
			if (BeanUtils.isNotEmpty(relationBpmDefDefList)) {
				for (Iterator<IBpmDefine> iterator = relationBpmDefDefList.iterator(); iterator.hasNext();) {
					IBpmDefine bpmDef = iterator.next();
					names.append(" ").append(bpmDef.getName()).append(":").append(bpmDef.getDefKey());
					if (iterator.hasNext()) {
						names.append(",");
					}
				}
				message.append(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.canDelete.ex.activiti", number++, boDef.getName(), names.toString()));
				names.setLength(0);
				isRel = true;
			}
			// 是否有代码生成器表配置
			List<TableModel> relationTableConfigList = boRemoveService.findRelationTableConfigByBoId(idArr);
			if (BeanUtils.isNotEmpty(relationTableConfigList)) {
				for (Iterator<TableModel> iterator = relationTableConfigList.iterator(); iterator.hasNext();) {
					TableModel tableModel = iterator.next();
					names.append(" ").append(tableModel.getTableName());
					if (iterator.hasNext()) {
						names.append(",");
					}
				}
				message.append(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.canDelete.ex.tableConfig", number++, boDef.getName(), names.toString()));
				names.setLength(0);
				isRel = true;
			}
			// An id is deletable only when none of the five checks found a relation.
			if (!isRel) {
				canDeleteBoIds.add(id);
			}
		}

		// The map carries the numbered message text, the deletable ids joined by commas (empty
		// when none), and the warning text; remove decides by whether the message is empty.
		Map<String, String> map = new HashMap<>();
		map.put("message", message.toString());
		map.put("canDeleteBoIds", String.join(",", canDeleteBoIds));
		map.put("warning", warning.toString());

		return map;
	}

	@ApiOperation(value="根据表单标识查询业务对象", notes="根据表单标识查询业务对象")
	@Override
	public APIResult<BoDefPo> getByFormKey(
			@ApiParam(name="formKey",value="表单标识",required=true)@RequestParam(name="formKey",required=true) String formKey) throws Exception{
		APIResult<BoDefPo> result=new APIResult<BoDefPo>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.getByFormKey()--->formKey="+formKey);
			}
			// Resolves form key to its form-to-object link first; a missing link is raised as an
			// exception that names the form key and ends in the error result.
			FormBoPo formBo = formDefRepository.getFormBoByFormKey(formKey);
			if(BeanUtils.isEmpty(formBo)){
				throw new BaseException(StateEnum.ERROR_FORM_MARK_QUERY_BUSINESS_OBJECTS.getCode(), String.format(StateEnum.ERROR_FORM_MARK_QUERY_BUSINESS_OBJECTS.getText(), formKey),formKey);
			}
			// The definition is fetched by the object id stored on the link.
			BoDefPo boDefPo = boDefRepository.get(formBo.getBoId());
			result.setData(boDefPo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="根据表单标识查询业务对象", notes="根据表单标识查询业务对象")
	public APIResult<Void> keepRelation(@ApiParam(name="boDefIds",value="业务对象定义Id数组",required=true)@RequestParam(name="boDefIds",required=true) String[] boDefIds){
		APIResult<Void> result=new APIResult<Void>();
		try {
			if(logger.isDebugEnabled()){
				logger.debug("com.lc.ibps.form.provider.BoDefProvider.keepRelation()--->boDefIds={}", Arrays.toString(boDefIds));
			}
			// All given ids are handed to the domain object at once; this endpoint carries no
			// @Signature annotation.
			boDef.keepRelation(boDefIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.BoDefProvider.keepRelation.finished"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}
	
	
	/**
	 * 判断按版本删除时是否可以删除
	 */
	private Map<String, String> canDeleteWithVersion(String[] ids) {
		// Mirrors canDelete for version-wise removal but builds its messages inline instead of
		// through I18n keys, and produces no warnings.
		StringBuilder message = new StringBuilder();
		StringBuilder names = null;
		List<String> canDeleteBoIds = new ArrayList<String>();
		int number = 1;
		for (String id : ids) {
			boolean isRel = false;
			// 保存关联对象名称
			names = new StringBuilder(0);
			// Main versions are refused outright in this mode; the remaining checks still run, so
			// one id can add several numbered messages.
			BoDefPo boDef = boDefRepository.get(id);
			if ("Y".equals(boDef.getIsMain())) {
				message.append(number++).append(". ").append("业务对象多版本界面不允许删除主版本")
						.append("【").append(boDef.getName()).append("】").append("数据<br> \n");
				isRel = true;
			}
			//获取自己不能删除的对象，要求父子关系
			List<IBoDef> relationBoDefList = boRemoveService.findSubRelationBoDefByBoId(id);
			if(BeanUtils.isNotEmpty(relationBoDefList)){
				for (Iterator<IBoDef> iterator =relationBoDefList.iterator(); iterator.hasNext();) {
					IBoDef obj = iterator.next();
					names.append("【").append(obj.getName()).append(":").append(obj.getCode()).append("】");
					if(iterator.hasNext()){
						names.append(",");
					}
				}
				message.append(number++).append(". ").append("您删除当前版本的业务对象")
						.append("【").append(boDef.getName()).append("】")
						.append("存在子对象").append(names.toString())
						.append("请先处理关联后再删除！<br> \n");
				names.setLength(0);
				isRel = true;
			}
			
			// Parent objects produce a message only when the parent is bound to forms; unlike
			// canDelete, a parent without forms adds nothing.
			List<IBoDef> fatherRelationBoDefList = boRemoveService.findRelationBoDefByBoId(id);
			if(BeanUtils.isNotEmpty(fatherRelationBoDefList)){
				for (Iterator<IBoDef> iterator =fatherRelationBoDefList.iterator(); iterator.hasNext();) {
					IBoDef obj = iterator.next();
					List<IFormDef> relationFormDefList = boRemoveService.findRelationFormDefByBoId(obj.getId());
					if(BeanUtils.isNotEmpty(relationFormDefList)){
						for (Iterator<IFormDef> formIterator =relationFormDefList.iterator(); formIterator.hasNext();) {
							IFormDef formDef = formIterator.next();
							names.append("【").append(formDef.getName()).append(":").append(formDef.getKey()).append("】");
							if(formIterator.hasNext()){
								names.append(",");
							}
						}
						message.append(number++).append(". ").append("您删除当前版本的业务对象")
								.append("【").append(boDef.getName()).append("】")
								.append("的父级业务对象【").append(obj.getName())
								.append("】与表单").append(names.toString())
								.append("存在关联请先处理关联后再删除！<br>");
						names.setLength(0);
						isRel = true;
					}
				}
			}
			
			//是否有表单
			List<IFormDef> relationFormDefList = boRemoveService.findRelationFormDefByBoId(id);
			if(BeanUtils.isNotEmpty(relationFormDefList)){
				for (Iterator<IFormDef> iterator =relationFormDefList.iterator(); iterator.hasNext();) {
					IFormDef formDef = iterator.next();
					names.append("【").append(formDef.getName()).append(":").append(formDef.getKey()).append("】");
					if(iterator.hasNext()){
						names.append(",");
					}
				}
				message.append(number++).append(". ").append("您删除当前版本的业务对象")
						.append("【").append(boDef.getName()).append("】").append("与表单")
						.append(names.toString())
						.append("存在关联请先处理关联后再删除！<br>");
				names.setLength(0);
				isRel = true;
			}
			//是否有流程
			List<IBpmDefine> relationBpmDefDefList = boRemoveService.findRelationBpmDefByBoId(id);
			if(BeanUtils.isNotEmpty(relationBpmDefDefList)){
				for (Iterator<IBpmDefine> iterator =relationBpmDefDefList.iterator(); iterator.hasNext();) {
					IBpmDefine bpmDef = iterator.next();
					names.append("【").append(bpmDef.getName()).append(":").append(bpmDef.getDefKey()).append("】");
					if(iterator.hasNext()){
						names.append(",");
					}
				}
				message.append(number++).append(". ").append("您删除当前版本的业务对象")
						.append("【").append(boDef.getName()).append("】").append("与流程")
						.append(names.toString())
						.append("存在关联请先处理关联后再删除！<br>");
				names.setLength(0);
				isRel = true;
			}
			//是否有代码生成器表配置
			List<TableModel> relationTableConfigList = boRemoveService.findRelationTableConfigByBoId(new String[]{id});
			if(BeanUtils.isNotEmpty(relationTableConfigList)){
				for (Iterator<TableModel> iterator =relationTableConfigList.iterator(); iterator.hasNext();) {
					TableModel tableModel = iterator.next();
					names.append("【").append(tableModel.getTableName()).append("】");
					if(iterator.hasNext()){
						names.append(",");
					}
				}
				message.append(number++).append(". ").append("您删除当前版本的业务对象")
						.append("【").append(boDef.getName()).append("】")
						.append("与代码生成器表配置").append(names.toString())
						.append("存在关联请先处理关联后再删除！<br>");
				names.setLength(0);
				isRel = true;
			}
			if(!isRel){
				canDeleteBoIds.add(id);
			}
		}
		// No "warning" key is put here, so remove finds null for it in this mode.
		Map<String, String> map = new HashMap<String, String>();
		map.put("message", message.toString());
		map.put("canDeleteBoIds", String.join(",", canDeleteBoIds));
		return map;
	}
}
