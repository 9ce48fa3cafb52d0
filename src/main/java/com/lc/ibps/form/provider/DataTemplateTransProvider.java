/*
 * Serves data-template operations over a generic provider: converting business records by template
 * key and id, checking exports, saving one field, importing uploaded JSON rows, and appending rows
 * through a template's dialog buttons. Collaborators arrive through setter injection and are held
 * in fields shared by every request. Each public method builds its own APIResult and catches any
 * exception into an error state through setExceptionResult, so callers read failures from the
 * result, not from a thrown exception. dataTrans hands converted rows to saveUploadVo, and
 * saveDataVo picks MongoDB or template storage from the business object definition.
 */
package com.lc.ibps.form.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.mongodb.MongodbBoInstanceService;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.service.impl.DefaultBoInstanceService;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.form.api.IDataTemplateTransService;
import com.lc.ibps.form.data.domain.DataTemplate;
import com.lc.ibps.form.data.helper.JacksonDataTemplateBuilder;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.persistence.vo.DataTemplateDataTransVo;
import com.lc.ibps.form.data.persistence.vo.ResponseDataTemplateVo;
import com.lc.ibps.form.data.repository.DataTemplateRepository;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;
import com.lc.ibps.form.form.persistence.model.DialogButton;
import com.lc.ibps.form.form.repository.FormDefRepository;
import com.lc.ibps.form.helper.DataTemplateExportHelper;
import com.lc.ibps.form.mq.handler.BusinessDataSyncHandler;
import com.lc.ibps.form.mq.producer.RabbitDataSyncQueueProducer;
import com.lc.ibps.form.mq.utils.QueueUtil;
import com.lc.ibps.form.tx.service.BoInstanceMongoService;
import com.lc.ibps.form.tx.service.BoInstanceTxService;
import com.lc.ibps.form.utils.DataTemplateUtil;
import com.lc.ibps.form.vo.DataTemplateDataSaveRequestVo;
import com.lc.ibps.form.vo.DataTemplateRequestVo;
import com.lc.ibps.form.vo.DataTemplateTransferVo;
import com.lc.ibps.form.vo.DataTransferVo;
import com.lc.ibps.form.vo.DateTemplateSupplementVo;
import com.lc.ibps.form.vo.SupplementVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * <pre>
 * 描述：数据模版管理 处理接口
 * </pre>
 */
@Api(tags = "数据模版管理", value = "数据模版管理")
@Service
public class DataTemplateTransProvider extends GenericProvider implements
		IDataTemplateTransService {
	
	private DataTemplateRepository dataTemplateRepository;
	private FormDefRepository formDefRepository;
	private BoDefRepository boDefRepository;
	private DefaultBoInstanceService boInstanceService;
	private BoInstanceTxService boInstanceTxService;
	/**
	 * Shared domain object used only by saveDataVo, for business objects that are not stored in
	 * MongoDB.
	 */
	private DataTemplate dataTemplate;
	private MongodbBoInstanceService mongodbBoInstanceService;
	private RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer;
	private BusinessDataSyncHandler businessDataSyncHandler;
	private BoInstanceMongoService boInstanceMongoService;
	/**
	 * Spring calls these setters after construction; an endpoint invoked before injection would
	 * dereference a null field.
	 */
	@Autowired
	public void setDataTemplateRepository(
			DataTemplateRepository dataTemplateRepository) {
		this.dataTemplateRepository = dataTemplateRepository;
	}
	@Autowired
	public void setFormDefRepository(FormDefRepository formDefRepository) {
		this.formDefRepository = formDefRepository;
	}
	@Autowired
	public void setBoDefRepository(BoDefRepository boDefRepository) {
		this.boDefRepository = boDefRepository;
	}
	@Autowired
	public void setBoInstanceService(DefaultBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
	}
	
	@Autowired
	public void setBoInstanceTxService(BoInstanceTxService boInstanceTxService) {
		this.boInstanceTxService = boInstanceTxService;
	}
	@Autowired
	public void setDataTemplate(DataTemplate dataTemplate) {
		this.dataTemplate = dataTemplate;
	}
	@Autowired
	public void setMongodbBoInstanceService(MongodbBoInstanceService mongodbBoInstanceService) {
		this.mongodbBoInstanceService = mongodbBoInstanceService;
	}
	@Autowired
	public void setRabbitDataSyncQueueProducer(RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer) {
		this.rabbitDataSyncQueueProducer = rabbitDataSyncQueueProducer;
	}
	@Autowired
	public void setBusinessDataSyncHandler(BusinessDataSyncHandler businessDataSyncHandler) {
		this.businessDataSyncHandler = businessDataSyncHandler;
	}
	@Autowired
	public void setBoInstanceMongoService(BoInstanceMongoService boInstanceMongoService) {
		this.boInstanceMongoService = boInstanceMongoService;
	}
	@Override  
	@ApiOperation(value = "模版业务数据转换", notes = "模版业务数据转换")
	public APIResult<List<DataTransferVo>> transfer(@ApiParam(name = "dataTransferVos", value = "模版业务请求集合", required = true)@RequestBody(required = true) List<DataTransferVo> dataTransferVos) {
		// The same result object carries the processed list back to the caller.
		APIResult<List<DataTransferVo>> result = new APIResult<List<DataTransferVo>>();
		try {

			// A null or empty list skips the loop, and that input is returned as the data
			// unchanged.
			if(BeanUtils.isNotEmpty(dataTransferVos)){
				/*转换数据key 与 id 重复的数据，防止数据频繁的传输*/
				dataTransferVos =  DataTransferVo.removeDuplication(dataTransferVos);
				for(DataTransferVo dataTransferVo : dataTransferVos){

					// A fresh request per item carries only that item's key, id and dynamic
					// parameters, so the filters built from it never mix values from other items.
					APIRequest request = new APIRequest();
					request.addParameters("key", dataTransferVo.getKey());
					request.addParameters("id", dataTransferVo.getId());
					request.addParameters("dynamicParams", dataTransferVo.getDynamicParams());
					Map<String,Object> map = new HashMap<>();
					// The vo and transferDataById get the same map instance, so whatever the
					// utility writes into it is what the caller receives inside each vo.
					dataTransferVo.setMap(map);
					// getQueryFilter is called twice here, so the utility gets two separate filter
					// objects built from the same request.
					DataTemplateUtil.transferDataById(dataTemplateRepository,getQueryFilter(request),request,map,getQueryFilter(request),dataTransferVo.getKey(),dataTransferVo.getId(),dataTransferVo.getDynamicParams());
				}

			}
			// The data is the deduplicated list, which can hold fewer entries than were sent.
			result.setData(dataTransferVos);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(), StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		
		return result;
	}
	@Override  
	@ApiOperation(value = "模版业务数据转换", notes = "模版业务数据转换")
	public APIResult<Map<String,Object>> transferObject(@ApiParam(name = "dataTransferVos", value = "模版业务请求集合", required = true)@RequestBody(required = true) List<DataTransferVo> dataTransferVos) {
		// Processing matches transfer; only the shape of the returned data differs.
		APIResult<Map<String,Object>> result = new APIResult<Map<String,Object>>();
		try {
			
			if(BeanUtils.isNotEmpty(dataTransferVos)){
				/*转换数据key 与 id 重复的数据，防止数据频繁的传输*/
				dataTransferVos =  DataTransferVo.removeDuplication(dataTransferVos);
				for(DataTransferVo dataTransferVo : dataTransferVos){

					APIRequest request = new APIRequest();
					request.addParameters("key", dataTransferVo.getKey());
					request.addParameters("id", dataTransferVo.getId());
					request.addParameters("dynamicParams", dataTransferVo.getDynamicParams());
					Map<String,Object> map = new HashMap<>();
					dataTransferVo.setMap(map);
					DataTemplateUtil.transferDataById(dataTemplateRepository,getQueryFilter(request),request,map,getQueryFilter(request),dataTransferVo.getKey(),dataTransferVo.getId(),dataTransferVo.getDynamicParams());
				}
			}
			// Instead of the list, the caller gets the single map that DataTransferVo.toObject
			// builds from the processed vos.
			result.setData(DataTransferVo.toObject(dataTransferVos));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(), StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		
		return result;
	}
	
	@Override  
	@ApiOperation(value = "模版业务数据转换", notes = "模版业务数据转换")
	public APIResult<Map<String,Object>> transferByIds(@ApiParam(name = "dataTemplateTransferVo", value = "数据模版集合", required = true)@RequestBody(required = true) DataTemplateTransferVo dataTemplateTransferVo) {
		APIResult<Map<String,Object>> result = new APIResult<>();
		try {
			// pkKey is optional; when empty, the template's own unique column is used for matching
			// below.
			String templateKey = dataTemplateTransferVo.getTemplateKey();
			String pkKey = dataTemplateTransferVo.getPkKey();
			List<String> ids = dataTemplateTransferVo.getIds();
			DataTemplatePo po = dataTemplateRepository.getByKey(templateKey);
			// The template fetched by key is passed through getDataPoMap, and the returned object
			// replaces it before the response structure is built.
			po = DataTemplateUtil.getDataPoMap(dataTemplateRepository, po, templateKey);
			
			// 根据数据模板构造返回的请求结构
			Map<String, Object> responseData = JacksonDataTemplateBuilder.buildResponseData(po);
			
			// 删除返回的请求结构里面的过滤条件
			responseData.remove("filter_conditions");
			// Results are keyed by the requested id, so duplicate ids collapse into one entry.
			Map<String,Object> map = new HashMap<>();
			if (BeanUtils.isNotEmpty(ids)) {
				for (String id : ids) {
					// A new empty request per id gives a fresh QueryFilter, so each lookup carries
					// only its own equality condition.
					APIRequest request=new APIRequest();
					//构造查询条件
					QueryFilter queryFilter = getQueryFilter(request);
					// uniqueField takes priority; getUnique() is the fallback only when
					// uniqueField is blank.
					String unique=po.getUniqueField();
					if(StringUtil.isBlank(unique)){
						unique=po.getUnique();
					}
					// Example: pkKey empty, uniqueField blank and getUnique() returning "code",
					// with ids ["a","b"], gives two queries, code = "a" and then code = "b".
					queryFilter.addFilterWithRealValue(BeanUtils.isNotEmpty(pkKey)?pkKey:unique, id, id, QueryOP.EQUAL);
					//按照定义好的条件查询
					List<?> list = dataTemplateRepository.queryForList(new ResponseDataTemplateVo(queryFilter,responseData));
					// Only the first matching row is kept; an id with no match maps to null
					// instead of being left out.
					map.put(id, BeanUtils.isNotEmpty(list)?list.get(0):null);
				}
			}
			result.setData(map);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(), StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		
		return result;
	}

	/**
	 * 描述：检查导出数据
	 */
	@Override
	@ApiOperation(value = "检查导出数据", notes = "检查导出数据")
	public APIResult<Void> checkExportData(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.checkExportData()--->params={}", BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : "");
			}
			// The property defaults to false, so unless it is set to true the endpoint returns a
			// success result without running the check.
			boolean isExportcheck = AppUtil.getProperty("com.lc.ibps.data.template.export.check.enabled", Boolean.class, false);
			
			if(isExportcheck) {
				// The check is judged only by whether exportDataMap throws; a thrown exception
				// becomes the error state of the result.
				DataTemplateExportHelper.exportDataMap(request);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(), StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}

		return result;
	}


	@Override
	@Signature
	@ApiOperation(value = "保存模板数据", notes = "保存模板数据", extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")}))
	public APIResult<Void> saveDataVo(@ApiParam(name = "dataTemplateDataSaveRequestVo", value = "数据模板保存请求vo", required = true)@RequestBody(required = true) DataTemplateDataSaveRequestVo dataTemplateDataSaveRequestVo) {
		APIResult<Void> result = new APIResult<>();
		try {
			String dataTemplateKey = dataTemplateDataSaveRequestVo.getDataTemplateKey();
			String data = dataTemplateDataSaveRequestVo.getData();
			String pk = dataTemplateDataSaveRequestVo.getPk();
			// createSaveParams turns the template key, raw data and primary key into a map from
			// which formKey, fieldKey and fieldValue are read below.
			Map<String,Object> params = dataTemplateRepository.createSaveParams(dataTemplateKey, data, pk);
			String formKey = MapUtil.getString(params, "formKey");
			// Storage is only touched when the params yield a form key.
			if(StringUtil.isNotBlank(formKey)) {
				FormBoPo formBo  = formDefRepository.getFormBoByFormKey(formKey);
				BoDefPo boDefPo = boDefRepository.get(formBo.getBoId());
				if(BeanUtils.isNotEmpty(boDefPo) && boDefPo.isMongodbStorage()) {
					// On MongoDB storage only one field is updated, using a one-entry map of
					// fieldKey to fieldValue on the record whose key is pk.
					BoResultVo resultVo = mongodbBoInstanceService.updateField(boDefPo, pk, mapBuilder().put(MapUtil.getString(params, "fieldKey"), MapUtil.get(params, "fieldValue")).build());
					DataObjectModel dataObject = (DataObjectModel) resultVo.getVariable("dataObject");
					// The service reports failure through the result object, so it is rethrown
					// here before the MQ push, which keeps a failed update from being announced.
					if (BeanUtils.isNotEmpty(resultVo.getE())) {
						throw resultVo.getE();
					}
					//推送业务数据mq
					QueueUtil.pushToMqRelative(rabbitDataSyncQueueProducer, businessDataSyncHandler, boDefPo, dataObject);
				}else {
					// Business objects not stored in MongoDB are saved through the template domain
					// object with the same pk and params.
					dataTemplate.saveData(pk, params);
				}
					
			}
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.DataTemplateProvider.saveDataVo.success"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM.getCode(), StateEnum.ERROR_FORM.getText(), e);
		}
		return result;
	}

	@Override
	@Signature
	@ApiOperation(value = "转换数据", notes = "转换数据", extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")}))
	public APIResult<String> dataTrans(@ApiParam(name = "dataTemplateDataTransVo", value = "导入转换请求对象", required = true)@RequestBody(required = true) DataTemplateDataTransVo dataTemplateDataTransVo) {
		APIResult<String> result = new APIResult<>();
		try {
			// dataTrans returns a map whose state entry marks the outcome of the conversion.
			Map<String, Object> data = dataTemplateRepository.dataTrans(dataTemplateDataTransVo.getDataTemplateKey(), dataTemplateDataTransVo.getData());
			// An empty state means conversion succeeded and the converted rows are saved; any
			// state value instead sends the whole conversion map back as JSON.
			if(BeanUtils.isEmpty(data.get("state"))) {
				DataTemplateRequestVo vo = new DataTemplateRequestVo();
				vo.setData(JacksonUtil.toJsonString(data.get("data")));
				vo.setFormKey(MapUtil.getString(data, "formKey"));
				// saveUploadVo is called directly on this instance and reports failure through its
				// result, not by throwing.
				APIResult<Void> saveResult = saveUploadVo(vo);
				// On failure, state, message and cause are copied so the caller sees the save
				// error; on success the data stays null.
				if (saveResult.isFailed()) {
					result.setState(saveResult.getState());
					result.setMessage(saveResult.getMessage());
					result.setCause(saveResult.getCause());
				}
			}else {
				result.setData(JacksonUtil.toJsonString(data));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(), StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}
	
	@Override  
	@Signature
	@ApiOperation(value = "保存上传数据", notes = "保存上传数据,", extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")}))
	public APIResult<Void> saveUploadVo(@ApiParam(name = "dataTemplateRequestVo", value = "数据模板请求vo", required = true)@RequestBody(required = true) DataTemplateRequestVo dataTemplateRequestVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			String data = dataTemplateRequestVo.getData();
			// The data must be valid JSON; a parse failure is caught below as a form design error.
			JsonNode jsonNode = JacksonUtil.getMapper().readTree(data);
			// For a JSON array elements() walks its items; for an object it walks the field
			// values, so either shape can pass the empty check.
			Iterator<JsonNode> itNode = jsonNode.elements();
			// No rows gives amount 0 and an early return; the finally block still clears the data
			// source.
			if(!itNode.hasNext()) {
				result.addVariable("amount", 0);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.DataTemplateProvider.saveUploadVo"));
				return result;
			}
			
			// 获取上传 表单key
			String formKey = dataTemplateRequestVo.getFormKey();
			
			// The form key is checked only after the emptiness check, so an empty payload succeeds
			// even with no form key.
			if(BeanUtils.isEmpty(formKey)){
				throw new BaseException(StateEnum.ERROR_FORM_PASS_IN_FORMKEY_VALUE.getCode(),StateEnum.ERROR_FORM_PASS_IN_FORMKEY_VALUE.getText());
			}
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.saveUploadVo()--->formKey={}, data={}", formKey, data);
			}
			FormBoPo formBo  = formDefRepository.getFormBoByFormKey(formKey);
			// The definition is looked up by definition id here, whereas saveDataVo uses
			// boDefRepository.get on the same bo id.
			BoDefPo boDefPo = boDefRepository.getByDefId(formBo.getBoId());
			// generateBoDataSQL writes into the result that this method returns, then the message
			// is set on top of it.
			DataTemplateUtil.generateBoDataSQL(data,boDefPo,result,getRequest(), boInstanceTxService, boInstanceService, boInstanceMongoService, mongodbBoInstanceService, rabbitDataSyncQueueProducer, businessDataSyncHandler);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.DataTemplateProvider.saveUploadVo"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DESIGN.getCode(), StateEnum.ERROR_FORM_DESIGN.getText(), e);
		}finally {
			// Clearing in finally resets the dynamic data source on every exit path (success,
			// early return or exception), so a data source selected while saving does not stay set
			// for later work.
			DbContextHolder.clearDataSource();
		}
		
		return result;
	}
	
	@Override  
	@Signature
	@ApiOperation(value = "保存数据模板追加数据", notes = "保存数据模板追加数据", extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")}))
	public APIResult<Void> saveSupplementDataVO(@ApiParam(name = "dateTemplateSupplementBoVo", value = "数据模板追加数据VO", required = true)@RequestBody(required = true) DateTemplateSupplementVo dateTemplateSupplementBoVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// 获取 参数
			String dataTemplateKey = dateTemplateSupplementBoVo.getDataTemplateKey();   
			String buttonType = dateTemplateSupplementBoVo.getButtonType();
			String code = dateTemplateSupplementBoVo.getCode();
			List<Map<String,String>> data = dateTemplateSupplementBoVo.getData();
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.saveSupplementDataVO()--->dateTemplateKey={}, buttonType={},code={}, data={}", dataTemplateKey, buttonType,code,data);
			}
			// Appending requires at least one row; an empty or null list is rejected before the
			// template is loaded.
			if(BeanUtils.isEmpty(data)){
				throw new BaseException(StateEnum.ERROR_FORM_DATATPL_DIALOG_BUTTON_APPEND_DATA_NOT_EMPTY.getCode(), StateEnum.ERROR_FORM_DATATPL_DIALOG_BUTTON_APPEND_DATA_NOT_EMPTY.getText());
			}
			
			DataTemplatePo po = dataTemplateRepository.getByKey(dataTemplateKey);
			if(BeanUtils.isEmpty(po)){
				throw new BaseException(StateEnum.ERROR_FORM_TEMPLATE_NO_RELEVANT_DATA_INFORMATION_FOUND.getCode(), StateEnum.ERROR_FORM_TEMPLATE_NO_RELEVANT_DATA_INFORMATION_FOUND.getText());
			}
			
			// Button definitions are read from the dialogs JSON under buttons.dialog_buttons.
			Map<String,Object> dialogJson = JacksonUtil.toMap(po.getDialogs());
			// 获取按钮
			Map<String,Object> dialogButtons = JacksonUtil.toMap(dialogJson.get("buttons"));
			String buttonsJsonString = JacksonUtil.toJsonString(dialogButtons.get("dialog_buttons"));
			List<DialogButton> buttons = JacksonUtil.getDTOList(buttonsJsonString,DialogButton.class);
			DialogButton appendButton = null;
			//判断按钮是否存在
			for(DialogButton button:buttons){
				// Both code and buttonType must match; if several buttons match, the last one in
				// the list wins, and a null code or buttonType throws and is caught as a template
				// error.
				if(code.equals(button.getCode())&&buttonType.equals(button.getButton_type())){
					appendButton = button;
				}
			}
	
			if(BeanUtils.isEmpty(appendButton)){
				// The message template is formatted with the template name and button code, and
				// both are also passed as extra arguments to the exception.
				throw new BaseException(StateEnum.ERROR_FORM_DATATPL_DIALOG_BUTTON_NO_EXIST.getCode(), String.format(StateEnum.ERROR_FORM_DATATPL_DIALOG_BUTTON_NO_EXIST.getText(), po.getName(), code),po.getName(), code);
				
			}
			
			
			// The matched button definition drives the append through the same utility and
			// collaborators as saveSupplementData.
			DataTemplateUtil.generateAppendBoDataSQL(result,data,dateTemplateSupplementBoVo.getParams(),getRequest(), boDefRepository,boInstanceTxService, boInstanceService, boInstanceMongoService,appendButton, mongodbBoInstanceService, rabbitDataSyncQueueProducer, businessDataSyncHandler);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.DataTemplateProvider.saveSupplementDataVO"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(), StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		
		return result;
	}
	@Override  
	@Signature
	@ApiOperation(value = "保存追加数据", notes = "保存追加数据", extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")}))
	public APIResult<Void> saveSupplementData(@ApiParam(name = "supplementVo", value = "追加数据VO", required = true)@RequestBody(required = true) SupplementVo supplementVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The button definition is parsed from JSON sent in the request, not looked up in a
			// stored template, so no matching step is applied here.
			DialogButton button = JacksonUtil.getDTO(supplementVo.getAppendButtonData(),DialogButton.class);
			// Data, params and the parsed button go to the same append utility used by
			// saveSupplementDataVO, which fills the result.
			DataTemplateUtil.generateAppendBoDataSQL(result,supplementVo.getData(),supplementVo.getParams(),getRequest(), boDefRepository,boInstanceTxService, boInstanceService, boInstanceMongoService,button, mongodbBoInstanceService, rabbitDataSyncQueueProducer, businessDataSyncHandler);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.form.provider.DataTemplateProvider.saveSupplementDataVO"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(), StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}
}
