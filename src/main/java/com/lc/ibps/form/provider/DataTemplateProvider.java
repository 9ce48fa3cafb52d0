/*
 * Exposes data-template management and template-driven data access as a Spring service. It covers
 * listing and fetching template definitions, running a template's list or tree query, saving,
 * copying, removing, importing and exporting definitions, and saving or removing the
 * business-object rows behind a form. Most query endpoints build a QueryFilter from the
 * APIRequest, wrap it with a parsed template JSON map in a ResponseDataTemplateVo, and pass it to
 * DataTemplateRepository; failures become an error APIResult through setExceptionResult instead of
 * being thrown. Data exports track each run in a DataTemplateExportRecordPo whose status moves to
 * RUNNING and then FINISHED or ERROR, are limited either per node or by task counts, and may run
 * on a Disruptor worker thread. Form-data writes point the thread's data source at the business
 * object's alias through DbContextHolder and clear it in finally.
 */
package com.lc.ibps.form.provider;

import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.ImportParams;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.form.constants.DataTemplateExportStatus;
import com.lc.ibps.api.form.constants.DataTemplateShowType;
import com.lc.ibps.api.form.constants.DataTemplateType;
import com.lc.ibps.api.form.constants.FormType;
import com.lc.ibps.api.form.sql.model.TreeDisplayField;
import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.mongodb.MongodbBoInstanceService;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;
import com.lc.ibps.base.bo.service.impl.DefaultBoInstanceService;
import com.lc.ibps.base.bo.strategy.FormDataExecutorStrategyFactory;
import com.lc.ibps.base.bo.validator.utils.JacksonValidateUtils;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.ZipUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.framework.data.logger.event.DataCommand;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.utils.ElasticsearchPropertyUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestPage;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.common.log.persistence.entity.LogPo;
import com.lc.ibps.common.utils.LogUtils;
import com.lc.ibps.form.api.IDataTemplateMgrService;
import com.lc.ibps.form.api.IDataTemplateService;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.data.domain.DataTemplate;
import com.lc.ibps.form.data.domain.DataTemplateExportRecord;
import com.lc.ibps.form.data.helper.JacksonDataTemplateBuilder;
import com.lc.ibps.form.data.persistence.entity.DataTemplateExportRecordPo;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.persistence.vo.DataTemplateVo;
import com.lc.ibps.form.data.persistence.vo.ResponseDataTemplateVo;
import com.lc.ibps.form.data.repository.DataTemplateExportRecordRepository;
import com.lc.ibps.form.data.repository.DataTemplateRepository;
import com.lc.ibps.form.data.repository.DatasetRepository;
import com.lc.ibps.form.form.helper.JacksonFormDefDataBuilder;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;
import com.lc.ibps.form.form.persistence.entity.FormDefPo;
import com.lc.ibps.form.form.repository.FormDefRepository;
import com.lc.ibps.form.helper.BoDataLogHelper;
import com.lc.ibps.form.helper.DataTemplateExportHelper;
import com.lc.ibps.form.mq.handler.BusinessDataSyncHandler;
import com.lc.ibps.form.mq.producer.RabbitDataSyncQueueProducer;
import com.lc.ibps.form.mq.utils.QueueUtil;
import com.lc.ibps.form.utils.DataTemplateUtil;
import com.lc.ibps.form.validation.IExportDataConcurrentCollectionManager;
import com.lc.ibps.form.vo.DataTemplateDataRemoveRequestVo;
import com.lc.ibps.form.vo.DataTemplateRequestVo;
import com.lc.ibps.form.vo.ExecutionVo;
import com.lc.ibps.socket.utils.SocketMessageUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据模板Provider
 *
 */
@Api(tags = "数据模版管理", value = "数据模版管理")
@Service
public class DataTemplateProvider extends GenericProvider implements IDataTemplateService, IDataTemplateMgrService {
	/**
	 * When true, exports are limited by a unique validator keyed on this node's client IP and
	 * port, so each server instance runs one export at a time. When false,
	 * DataTemplateUtil.addExportDataTasks decides admission using globalLimit, tplLimit and
	 * exportType.
	 */
	@Value("${com.lc.ibps.form.def.data.export.thread.single.enabled:false}")
	boolean single;
	/**
	 * Passed to addExportDataTasks and used to pick the refusal message: "global" reports
	 * globalLimit, "datatemplate" reports both globalLimit and tplLimit. Any other value gets
	 * neither message.
	 */
	@Value("${com.lc.ibps.form.def.data.export.thread.type:datatemplate}")
	private String exportType;
	//全局导出执行数
	@Value("${com.lc.ibps.form.def.data.export.thread.global.limit:10}")
	private Integer globalLimit;
	//单个数据模板下导出执行数
	@Value("${com.lc.ibps.form.def.data.export.thread.datatemplate.limit:2}")
	private Integer tplLimit;
	/**
	 * Gates the uniqueBefore and uniqueAfter calls around the save in saveFormDataVo; when false,
	 * neither check runs.
	 */
	@Value("${com.lc.ibps.bo.data.unique-validation.enabled:true}")
	private Boolean boDataUniqueValidationEnabled;
	private DataTemplateRepository dataTemplateRepository;
	private DatasetRepository datasetRepository;
	private FormDefRepository formDefRepository;
	private BoDefRepository boDefRepository;
	private DefaultBoInstanceService boInstanceService;
	private BoInstaneHelper boInstanceHelper;
	/**
	 * Domain object that performs template writes for this provider: save, deleteByIds, copy,
	 * updateType, importDataTemplate, and getBuildData for the id-based build.
	 */
	private DataTemplate dataTemplate;
	private IFormDefService formDefService;
	/**
	 * Used only to persist status, completion time and cause changes on export records; the export
	 * methods call save after each status transition.
	 */
	private DataTemplateExportRecord dataTemplateExportRecord;
	private DataTemplateExportRecordRepository dataTemplateExportRecordRepository;
	/**
	 * Holds the keys of running export tasks; every export path hands its record to
	 * DataTemplateUtil.removeTaskKey when the work ends so the slot is released.
	 */
	private IExportDataConcurrentCollectionManager collectionManager;
	private BoInstanceRepository boInstanceRepository;
	private DisruptorEngine disruptorEngine;
	private MongodbBoInstanceService mongodbBoInstanceService;
	private RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer;
	private BusinessDataSyncHandler businessDataSyncHandler;

	/**
	 * exportDataNew still checks this engine for null before publishing and fails with
	 * ERROR_DISRUPTORENGIN_NULL if it is missing.
	 */
	@Autowired(required = true)
	public void setDisruptorEngine(DisruptorEngine disruptorEngine) {
		this.disruptorEngine = disruptorEngine;
	}

	@Autowired
	public void setDataTemplateRepository(DataTemplateRepository dataTemplateRepository) {
		this.dataTemplateRepository = dataTemplateRepository;
	}

	@Autowired
	public void setDatasetRepository(DatasetRepository datasetRepository) {
		this.datasetRepository = datasetRepository;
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
	public void setBoInstanceHelper(BoInstaneHelper boInstanceHelper) {
		this.boInstanceHelper = boInstanceHelper;
	}

	@Autowired
	public void setDataTemplate(DataTemplate dataTemplate) {
		this.dataTemplate = dataTemplate;
	}

	@Autowired
	public void setFormDefService(IFormDefService formDefService) {
		this.formDefService = formDefService;
	}

	@Autowired
	public void setDataTemplateExportRecord(DataTemplateExportRecord dataTemplateExportRecord) {
		this.dataTemplateExportRecord = dataTemplateExportRecord;
	}

	@Autowired
	public void setDataTemplateExportRecordRepository(DataTemplateExportRecordRepository dataTemplateExportRecordRepository) {
		this.dataTemplateExportRecordRepository = dataTemplateExportRecordRepository;
	}

	@Autowired
	public void setCollectionManager(IExportDataConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
	}

	@Autowired
	public void setBoInstanceRepository(BoInstanceRepository boInstanceRepository) {
		this.boInstanceRepository = boInstanceRepository;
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

	@ApiOperation(value = "数据模版列表(分页条件查询)数据", notes = "数据模版列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<DataTemplatePo>> query(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<DataTemplatePo>> result = new APIResult<APIPageList<DataTemplatePo>>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.query()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}

			QueryFilter queryFilter = getQueryFilter(request);
			// The skip-internal flag brackets just this query call; it is removed before dataset
			// translation and the optional list build.
			dataTemplateRepository.setSkipInternal();
			List<DataTemplatePo> dataTemplatePos = dataTemplateRepository.query(queryFilter);
			dataTemplateRepository.removeSkipInternal();
			DataTemplateUtil.tranDataset(datasetRepository, dataTemplatePos);
			// showType defaults to "view"; only the value "list" triggers buildInternal, which
			// runs between its own set and remove calls on the repository.
			String showType = RequestUtil.getString(request, "showType", "view");
			if ("list".equals(showType)) {
				dataTemplateRepository.setBuildInternal();
				dataTemplateRepository.buildInternal(dataTemplatePos);
				dataTemplateRepository.removeBuildInternal();
			}
			APIPageList<DataTemplatePo> pageList = getAPIPageList(dataTemplatePos);
			result.setData(pageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "通过数据模版key返回的数据", notes = "通过数据模版key返回的数据")
	@Override
	public APIResult<Object> queryDataByKey(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Object> result = new APIResult<Object>();
		try {
			QueryFilter queryFilter = null;
			// 数据模版key
			Map<String, String> params = request.getParameterMap();
			String key = params.get("key");
			String dynamicParams = params.get("dynamicParams");
			String filterConditionKey = params.get("filterConditionKey");// 过滤条件
			String notInputCondition = RequestUtil.getString(request, "notInputCondition");
			Boolean isAlldata = RequestUtil.getBoolean(request, "isAlldata", false);
			DataTemplatePo po = dataTemplateRepository.getByKey(key);
			// 构造数据模板返回的json数据
			Map<String, Object> responseData = JacksonDataTemplateBuilder.buildDataTemplateJson(po, true);
			// An empty or null built map ends the call with ERROR_INPUT_PARAMETER, which the catch
			// below turns into the ERROR_FORM_DATATPL result.
			if (BeanUtils.isEmpty(responseData)) {
				throw new BaseException(StateEnum.ERROR_INPUT_PARAMETER.getCode(),
						StateEnum.ERROR_INPUT_PARAMETER.getText());
			}
			// These flags ride inside responseData to the repository query. The request field
			// dynamicParams is stored under the key dynamic_params.
			responseData.put("isAlldata", isAlldata);
			responseData.put("notInputCondition", notInputCondition);
			String showType = MapUtil.getString(responseData, "showType");
			responseData.put("dynamic_params", dynamicParams);
			Object data = null;
			if (DataTemplateShowType.LIST.key().equals(showType)) {
				// 解析分页对象
				APIRequestPage page = request.getRequestPage();
				// With a request page, the page number and limit go through getQueryDataPage
				// together with responseData, so the template's own settings can shape the Page
				// used by the filter; without one, the filter comes from the request alone.
				if (BeanUtils.isNotEmpty(page)) {
					Page pageable = DataTemplateUtil.getQueryDataPage(page.getPageNo(), page.getLimit(), responseData);
					queryFilter = getQueryFilter(request.getParameters(), request.getSorts(), pageable);
				} else {
					queryFilter = getQueryFilter(request);
				}
				ResponseDataTemplateVo vo = new ResponseDataTemplateVo(queryFilter, filterConditionKey, responseData);
				List<?> list = dataTemplateRepository.queryForList(vo);
				data = getAPIPageList(list);
			} else {

				// Every show type other than LIST lands here and is queried as a tree through
				// getTreeData.
				queryFilter = getQueryFilter(request);
				TreeDisplayField displayField = DataTemplateUtil.getTreeDisplayField(responseData);
				Map<String, Object> map = new HashMap<String, Object>();
				// 获取查询需要的 pid
				DataTemplateUtil.setRootPid(displayField, queryFilter, map);
				List<?> list = dataTemplateRepository
						.getTreeData(new ResponseDataTemplateVo(queryFilter, responseData));
				// 返回rootPId等变量
				for (String k : map.keySet()) {
					result.addVariable(k, map.get(k));
				}
				data = getAPIPageList(list);
			}
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "列表类型返回的数据", notes = "列表类型返回的数据")
	@Override
	public APIResult<APIPageList<?>> queryDataTable(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {

		APIResult<APIPageList<?>> result = new APIResult<>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.queryDataTable()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}

			QueryFilter queryFilter = getQueryFilter(request);
			Map<String, String> params = request.getParameterMap();
			// 构造的数据模板
			String data = params.get("response_data");
			String conditionKey = params.get("filter_condition_key");

			ResponseDataTemplateVo vo = null;
			APIPageList<?> pageList = null;
			Map<String, Object> responseData = JacksonUtil.toMapRecursion(data);
			vo = new ResponseDataTemplateVo(queryFilter, conditionKey, responseData);
			// 解析条件参数
			Map<String, Object> requestParams = new HashMap<String, Object>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (BeanUtils.isEmpty(entry.getValue())) {
					continue;
				}else{
					// Example: parameters {"Q^name":"abc", "Q^code":"", "key":"x"} leave
					// requestParams as {"Q^name":"abc"}; the empty value is skipped first and
					// "key" lacks the prefix.
					if (entry.getKey() != null && entry.getKey().startsWith("Q^")) {
						requestParams.put(entry.getKey(), entry.getValue());
					}
				}
			}
			// Request params are attached only when at least one condition survived, so an empty
			// map never reaches the vo.
			if (BeanUtils.isNotEmpty(requestParams)) {
				vo.setRequestParams(requestParams);
			}
			List<?> list = dataTemplateRepository.queryForList(vo);
			pageList = getAPIPageList(list);
			result.setData(pageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "列表类型返回的数据(开启远程搜索)", notes = "列表类型返回的数据(开启远程搜索)")
	@Override
	public APIResult<APIPageList<?>> queryDataTableRemote(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {

		APIResult<APIPageList<?>> result = new APIResult<>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.queryDataTableRemote()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}

			QueryFilter queryFilter = getQueryFilter(request);
			Map<String, String> params = request.getParameterMap();
			// 构造的数据模板
			String data = params.get("response_data");
			String conditionKey = params.get("filter_condition_key");

			ResponseDataTemplateVo vo = null;
			APIPageList<?> pageList = null;
			Map<String, Object> responseData = JacksonUtil.toMapRecursion(data);
			vo = new ResponseDataTemplateVo(queryFilter, conditionKey, responseData);
			// 解析条件参数
			Map<String, Object> requestParams = new HashMap<String, Object>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (BeanUtils.isEmpty(entry.getValue())) {
					continue;
				}else{
					if (entry.getKey() != null && entry.getKey().startsWith("Q^")) {
						requestParams.put(entry.getKey(), entry.getValue());
					}
				} 
			}
			if (BeanUtils.isNotEmpty(requestParams)) {
				vo.setRequestParams(requestParams);
			}
			// Only this repository call differs from queryDataTable.
			List<?> list = dataTemplateRepository.queryForRemoteList(vo);
			pageList = getAPIPageList(list);
			result.setData(pageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "树形类型返回的数据", notes = "树形类型返回的数据")
	@Override
	public APIResult<List<?>> queryTreeData(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<List<?>> result = new APIResult<>();
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.queryTreeData()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}

			QueryFilter queryFilter = getQueryFilter(request);
			// 构造的数据模板
			Map<String, String> params = request.getParameterMap();
			String data = params.get("response_data");
			List<?> list = null;
			// A missing or non-JSON response_data skips the query entirely; the result then
			// carries null data and no error.
			if (StringUtil.isNotEmpty(data) && JacksonUtil.isJson(data)) {
				Map<String, Object> responseData = JacksonUtil.toMap(data);
				TreeDisplayField displayField = DataTemplateUtil.getTreeDisplayField(responseData);
				// 获取树形结构为null的数据,根节点id
				DataTemplateUtil.setRootPid(displayField, queryFilter, map);
				list = dataTemplateRepository.getTreeData(new ResponseDataTemplateVo(queryFilter, responseData));
				result.addVariable("rootPId", map.get("rootPId"));

			}
			result.setData(list);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取对话框信息", notes = "根据模板key,获取对话框信息")
	@Override
	public APIResult<DataTemplateVo> querySelectorDataByKey(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<DataTemplateVo> result = new APIResult<DataTemplateVo>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.querySelectorDataByKey()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}

			QueryFilter queryFilter = getQueryFilter(request);
			DataTemplateUtil.handleParams("getSelectorDataByKey", request, queryFilter,
					DataTemplateType.VALUE_SOURCE.key());
			List<DataTemplatePo> dataTemplatePos = dataTemplateRepository.query(queryFilter);
			DataTemplateVo dataTemplateVo = null;
			if (BeanUtils.isNotEmpty(dataTemplatePos)) {
				dataTemplateVo = dataTemplateRepository.getCascadeData(dataTemplatePos.get(0));
			}
			result.setData(dataTemplateVo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取对话框信息", notes = "根据模板key,获取对话框信息")
	@Override
	public APIResult<DataTemplateVo> getSelectorDataByKey(
			@ApiParam(name = "dataTemplateKey", value = "数据模版标识", required = true) @RequestParam(name = "dataTemplateKey", required = true) String dataTemplateKey) {
		APIResult<DataTemplateVo> result = new APIResult<DataTemplateVo>();
		try {
			DataTemplatePo dataTemplatePo = dataTemplateRepository.getByKey(dataTemplateKey);
			if (BeanUtils.isNotEmpty(dataTemplatePo)) {
				DataTemplateVo dataTemplateVo = dataTemplateRepository.getCascadeData(dataTemplatePo);
				result.setData(dataTemplateVo);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取对话框信息", notes = "获取所有对话框信息")
	@Override
	public APIResult<List<?>> querySelectorData(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<List<?>> result = new APIResult<List<?>>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.querySelectorData()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}
			QueryFilter queryFilter = getQueryFilter(request);
			String type = RequestUtil.getString(request, "type", DataTemplateType.DIALOG.key());
			queryFilter.addFilterWithRealValue("type_", type, type, QueryOP.EQUAL);
			String queryName = RequestUtil.getString(request, "queryName");
			if (StringUtil.isNotBlank(queryName)) {
				// The name filter wraps the text for LIKE: queryName "org" is sent as "%org%"
				// while "org" is kept as the real value.
				queryFilter.addFilterWithRealValue("name_", StringUtil.build("%", queryName, "%"), queryName,
						QueryOP.LIKE);
			}

			boolean isSkipInternal = RequestUtil.getBoolean(request, "isSkipInternal", false);
			if (isSkipInternal) {
				dataTemplateRepository.setSkipInternal();
			}

			List<DataTemplatePo> dataTemplatePos = dataTemplateRepository.query(queryFilter);

			// The skip flag is removed only when it was set above, mirroring the guard before the
			// query.
			if (isSkipInternal) {
				dataTemplateRepository.removeSkipInternal();
			}

			boolean cascade = RequestUtil.getBoolean(request, "cascade", false);
			// With cascade=true each found template is expanded through findCascadeDatas;
			// otherwise the plain definitions are returned.
			List<?> data= cascade ? dataTemplateRepository.findCascadeDatas(dataTemplatePos) : dataTemplatePos;
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "通过数据模板key获取联动的数据", notes = "通过数据模板key获取联动的数据（key）")
	@Override
	public APIResult<Object> queryLinkageData(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Object> result = new APIResult<Object>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.queryLinkageData()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}
			QueryFilter queryFilter = getQueryFilter(request);
			String key = RequestUtil.getString(request, "key");
			String dynamicParams = RequestUtil.getString(request, "dynamicParams");
			String notInputCondition = RequestUtil.getString(request, "notInputCondition");
			Boolean isAlldata = RequestUtil.getBoolean(request, "isAlldata", false);
			List<?> list = null;
			if (StringUtil.isNotEmpty(key)) {

				DataTemplatePo po = dataTemplateRepository.getByKey(key);
				// buildResponseData is used here instead of buildDataTemplateJson, and the
				// caller's flags are added before the query.
				Map<String, Object> responseData = JacksonDataTemplateBuilder.buildResponseData(po);
				responseData.put("notInputCondition", notInputCondition);
				responseData.put("isAlldata", isAlldata);
				responseData.put("dynamic_params", dynamicParams);
				list = dataTemplateRepository.queryForList(new ResponseDataTemplateVo(queryFilter, responseData));
			}
			Object data = null;
			if (BeanUtils.isNotEmpty(list)) {
				data = list.get(0);
			}
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取关联的数据", notes = "获取关联的数据(key、dynamicParams)")
	@Override
	public APIResult<Map<String, Object>> queryLinkData(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.queryLinkData()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}
			QueryFilter queryFilter = getQueryFilter(request);
			// 数据模版标识
			String key = RequestUtil.getString(request, "key");
			// 查询字段
			String queryKey = RequestUtil.getString(request, "queryKey");
			// 查询值
			String queryValue = RequestUtil.getString(request, "queryValue");
			String queryKeyType = RequestUtil.getString(request, "queryKeyType", "varchar");// 查询参数类型
			String queryOp = RequestUtil.getString(request, "queryOp", "");
			String dynamicParams = RequestUtil.getString(request, "dynamicParams");
			String notInputCondition = RequestUtil.getString(request, "notInputCondition");
			Boolean isAlldata = RequestUtil.getBoolean(request, "isAlldata", false);
			String store = null;
			String selectorType = null;
			// Both queryValue and queryKey must be non-empty; otherwise no condition is added and
			// the template query runs with the request filter alone.
			if (StringUtil.isNotEmpty(queryValue) && StringUtil.isNotEmpty(queryKey)) {
				QueryOP queryOP = null;
				if (StringUtil.isNotBlank(queryOp)) {
					// If no QueryOP is obtained, from a blank queryOp or one getByOP does not
					// resolve, the default branch below is used.
					queryOP = QueryOP.getByOP(queryOp);
				}
				if (BeanUtils.isNotEmpty(queryOP)) {
					if (queryOP.equals(QueryOP.IN)) {
						// IN splits the value on commas: "a,b,c" becomes the list [a, b, c]. IN
						// wins over queryKeyType, so numbers are not parsed in this case.
						List<String> queryValues = Arrays.asList(queryValue.split(","));
						queryFilter.addFilterWithRealValue(queryKey, queryValues, queryValues, queryOP);
					} else if ("number".equals(queryKeyType)) {
						float v = RequestUtil.getFloat(request, "queryValue");
						queryFilter.addFilterWithRealValue(queryKey, v, v, queryOP);
					} else {
						queryFilter.addFilterWithRealValue(queryKey, queryValue, queryValue, queryOP);
					}
				} else {
					// Defaults without an operator: a "number" key type compares equal to the
					// parsed float, for example "12" becomes 12.0f with EQUAL; any other type
					// becomes a LIKE on "%value%".
					if ("number".equals(queryKeyType)) {
						float v = RequestUtil.getFloat(request, "queryValue");
						queryFilter.addFilterWithRealValue(queryKey, v, v, QueryOP.EQUAL);
					} else {
						queryFilter.addFilterWithRealValue(queryKey, StringUtil.build("%", queryValue, "%"), queryValue,
								QueryOP.LIKE);
					}
				}
			}
			if (StringUtil.isNotEmpty(key)) {
				DataTemplatePo po = dataTemplateRepository.getByKey(key);
				if (BeanUtils.isEmpty(po)) {
					map.put("result", false);
					map.put("msg", I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".error.empty"));
				} else {
					Map<String, Object> responseData = JacksonDataTemplateBuilder.buildResponseData(po);
					responseData.put("notInputCondition", notInputCondition);
					responseData.put("isAlldata", isAlldata);
					// store and selectorType describe how the queried field is shown; both stay
					// null when the builder returns nothing for queryKey.
					Map<String, String> mapType = JacksonDataTemplateBuilder.getStoreAndSelectorType(responseData, queryKey);
					if (BeanUtils.isNotEmpty(mapType)) {
						store = mapType.get("store");
						selectorType = mapType.get("selectorType");
					}
					responseData.put("dynamic_params", dynamicParams);
					List<?> dataList = dataTemplateRepository
							.queryForList(new ResponseDataTemplateVo(queryFilter, responseData));
					// A PageList reports the total across all pages; a plain list reports its own
					// size, and null or empty gives 0.
					if (dataList instanceof PageList) {
						PageList<?> pagedList = (PageList<?>) dataList;
						map.put("totalCount", pagedList.getPageResult().getTotalCount());
					} else {
						map.put("totalCount", BeanUtils.isEmpty(dataList) ? 0 : dataList.size());
					}
					map.put("result", true);
					// An empty result is sent as an empty string instead of an empty list.
					map.put("data", BeanUtils.isEmpty(dataList) ? "" : dataList);
					map.put("store", store);
					map.put("selectorType", selectorType);
				}
			} else {
				map.put("result", false);
				map.put("msg", I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".error.key"));
			}
			result.setData(map);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "设置自定义对话框", notes = "设置自定义对话框")
	@Override
	public APIResult<String> customDialog(
			@ApiParam(name = "dataTemplateKey", value = "模版key", required = true) @RequestParam(name = "dataTemplateKey", required = true) String dataTemplateKey) {

		APIResult<String> result = new APIResult<String>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.customDialog()--->dataTemplateKey={}",
						dataTemplateKey);
			}
			DataTemplatePo po = dataTemplateRepository.getByKey(dataTemplateKey);
			String data = JacksonDataTemplateBuilder.buildTemplateData(po);
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取联动的数据", notes = "获取联动的数据")
	@Override
	public APIResult<List<?>> queryLinkDataByKey(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<List<?>> result = new APIResult<List<?>>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.queryLinkDataByKey()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}
			QueryFilter queryFilter = getQueryFilter(request);
			// 数据模版标识
			String key = RequestUtil.getString(request, "key");
			String dynamicParams = RequestUtil.getString(request, "dynamicParams");
			String queryKey = RequestUtil.getString(request, "dataKey");
			String notInputCondition = RequestUtil.getString(request, "notInputCondition");
			Boolean isAlldata = RequestUtil.getBoolean(request, "isAlldata", false);
			String store = "id";
			String selectorType = null;
			if (StringUtil.isNotEmpty(key)) {
				DataTemplatePo po = dataTemplateRepository.getByKey(key);
				if (BeanUtils.isEmpty(po)) {
					result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".error.empty"));
					// A missing template returns early with only a message; the state is not set
					// to an error.
					return result;
				}
				Map<String, Object> responseData = JacksonDataTemplateBuilder.buildResponseData(po);
				Map<String, String> mapType = JacksonDataTemplateBuilder.getStoreAndSelectorType(responseData, queryKey);
				if (BeanUtils.isNotEmpty(mapType)) {
					store = mapType.get("store");
					selectorType = mapType.get("selectorType");
				}
				responseData.put("dynamic_params", dynamicParams);
				responseData.put("isAlldata", isAlldata);
				responseData.put("notInputCondition", notInputCondition);
				List<?> list = dataTemplateRepository.queryForList(new ResponseDataTemplateVo(queryFilter, responseData));
				result.addVariable("store", store);
				result.addVariable("selectorType", selectorType);
				result.setData(list);
			} else {
				result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".error.key"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}

		return result;

	}

	@ApiOperation(value = "获取关联的数据,通过id", notes = "获取关联的数据,通过id")
	@Override
	public APIResult<Map<String, Object>> queryDataById(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.queryDataById()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters()) ? request.getParameters().toString() : ""));
			}
			QueryFilter queryFilter = getQueryFilter(request);
			// 数据模版标识
			String key = RequestUtil.getString(request, "key");
			// 树形表单修改保存的id
			String id = RequestUtil.getString(request, "id");
			String dynamicParams = RequestUtil.getString(request, "dynamicParams");
			DataTemplateUtil.transferDataById(dataTemplateRepository, getQueryFilter(request), request, map,
					queryFilter, key, id, dynamicParams);
			result.setData(map);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "查询", notes = "根据传入id查询，并返回数据模版信息")
	@Override
	public APIResult<DataTemplatePo> get(
			@ApiParam(name = "dataTemplateId", value = "数据模版id", required = true) @RequestParam(name = "dataTemplateId", required = true) String dataTemplateId) {
		APIResult<DataTemplatePo> result = new APIResult<DataTemplatePo>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.get()--->dataTemplateId={}",
						dataTemplateId);
			}
			DataTemplatePo dataTemplatePo = dataTemplateRepository.get(dataTemplateId);
			result.setData(dataTemplatePo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "根据key查询", notes = "根据传入key查询，并返回数据模版信息")
	@Override
	public APIResult<String> getByKey(
			@ApiParam(name = "dataTemplateKey", value = "数据模版key", required = true) @RequestParam(name = "dataTemplateKey", required = true) String dataTemplateKey) {
		APIResult<String> result = new APIResult<String>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.getByKey()--->dataTemplateKey={}",
						dataTemplateKey);
			}
			DataTemplatePo po = dataTemplateRepository.getByKey(dataTemplateKey);
			if (BeanUtils.isEmpty(po)) {
				throw new BaseException(StateEnum.ERROR_FORM_TEMPLATE_KEY_INVALID.getCode(),
						String.format(StateEnum.ERROR_FORM_TEMPLATE_KEY_INVALID.getText(), dataTemplateKey),
						dataTemplateKey);
			}
			String currentUserId = ContextUtil.getCurrentUserId();
			String data = JacksonUtil
					.toJsonString(JacksonDataTemplateBuilder.buildData(po, currentUserId, true, true));
			result.setData(data);
			boolean elasticsearchEnabled = ElasticsearchPropertyUtil.isElasticsearchEnabled();
			// The elasticsearchEnabled and async flags are returned as variables; async reads
			// com.lc.ibps.async.data.template.enabled and defaults to false.
			result.addVariable("elasticsearchEnabled", elasticsearchEnabled);
			boolean async = AppUtil.getProperty("com.lc.ibps.async.data.template.enabled", Boolean.class, false);
			result.addVariable("async", async);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "根据Id、是否过滤查询", notes = "根据传入id并返回数据模版信息")
	@Override
	public APIResult<String> getById(
			@ApiParam(name = "dataTemplateId", value = "数据模版id", required = true) @RequestParam(name = "dataTemplateId", required = true) String dataTemplateId) {
		APIResult<String> result = new APIResult<String>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.getByKey()--->dataTemplateId={}",
						dataTemplateId);
			}
			DataTemplatePo po = dataTemplateRepository.getById(dataTemplateId);
			String currentUserId = ContextUtil.getCurrentUserId();
			String data = JacksonUtil
					.toJsonString(JacksonDataTemplateBuilder.buildData(po, currentUserId, true, true));
			result.setData(data);
			boolean elasticsearchEnabled = ElasticsearchPropertyUtil.isElasticsearchEnabled();
			result.addVariable("elasticsearchEnabled", elasticsearchEnabled);
			boolean async = AppUtil.getProperty("com.lc.ibps.async.data.template.enabled", Boolean.class, false);
			result.addVariable("async", async);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "根据Id、是否过滤查询", notes = "根据传入id、是否过滤查询，并返回数据模版信息")
	@Override
	public APIResult<String> getBuildDataById(
			@ApiParam(name = "dataTemplateId", value = "数据模版id", required = true) @RequestParam(name = "dataTemplateId", required = true) String dataTemplateId,
			@ApiParam(name = "isRightsFilter", value = "是否过滤条件", required = false) @RequestParam(name = "isRightsFilter", required = false, defaultValue = "false") boolean isRightsFilter,
			@ApiParam(name = "isFilterForm", value = "是否过滤表单", required = false) @RequestParam(name = "isFilterForm", required = false, defaultValue = "false") boolean isFilterForm) {
		APIResult<String> result = new APIResult<String>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"com.lc.ibps.form.provider.DataTemplateProvider.getBuildDataById()--->dataTemplateId={}, isRightsFilter={}, isFilterForm={}",
						dataTemplateId, isRightsFilter, isFilterForm);
			}
			String data = dataTemplate.getBuildData(dataTemplateId, isRightsFilter, isFilterForm);
			result.setData(data);
			boolean elasticsearchEnabled = ElasticsearchPropertyUtil.isElasticsearchEnabled();
			result.addVariable("elasticsearchEnabled", elasticsearchEnabled);
			boolean async = AppUtil.getProperty("com.lc.ibps.async.data.template.enabled", Boolean.class, false);
			result.addVariable("async", async);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "根据key、是否过滤查询", notes = "根据key、是否过滤查询，并返回数据模版信息")
	@Override
	public APIResult<String> getBuildDataByKey(
			@ApiParam(name = "dataTemplateKey", value = "模版key", required = true) @RequestParam(name = "dataTemplateKey", required = true) String dataTemplateKey,
			@ApiParam(name = "isRightsFilter", value = "是否过滤条件", required = false) @RequestParam(name = "isRightsFilter", required = false, defaultValue = "false") boolean isRightsFilter,
			@ApiParam(name = "isFilterForm", value = "是否过滤表单", required = false) @RequestParam(name = "isFilterForm", required = false, defaultValue = "false") boolean isFilterForm) {
		APIResult<String> result = new APIResult<String>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"com.lc.ibps.form.provider.DataTemplateProvider.getBuildDataByKey()--->dataTemplateKey={}, isRightsFilter={}, isFilterForm={}",
						dataTemplateKey, isRightsFilter, isFilterForm);
			}
			DataTemplatePo dataTemplatePo = dataTemplateRepository.getByKey(dataTemplateKey);
			if (BeanUtils.isEmpty(dataTemplatePo)) {
				throw new BaseException(
						StateEnum.ERROR_FORM_TEMPLATE_NO_RELEVANT_DATA_INFORMATION_FOUND.getCode(),
						StateEnum.ERROR_FORM_TEMPLATE_NO_RELEVANT_DATA_INFORMATION_FOUND.getText());
			}

			String currentUserId = ContextUtil.getCurrentUserId();
			Map<String, Object> oldAttrs = JacksonUtil.toMap(dataTemplatePo.getAttrs());
			String formKey = MapUtil.getString(oldAttrs, "form_key");
			// Only templates whose attrs contain a non-blank form_key get the merge; a failed form
			// lookup is rethrown with the form service's own state and cause.
			if (!StringUtil.isBlank(formKey)) {
				// 添加表单扩展属性
				APIResult<Map<String, Object>> formResult = formDefService.getExtendAttrs(formKey);
				if (formResult.isFailed()) {
					throw new NotRequiredI18nException(formResult.getState(), formResult.getCause());
				}
				Map<String, Object> formExtendAttr = formResult.getData();
				// 合并
				oldAttrs.putAll(formExtendAttr);
				String attrs = JacksonUtil.toJsonString(oldAttrs);
				dataTemplatePo.setAttrs(attrs);
			}

			String data = JacksonUtil.toJsonString(
					JacksonDataTemplateBuilder.buildData(dataTemplatePo, currentUserId, isRightsFilter, isFilterForm));
			result.setData(data);
			boolean elasticsearchEnabled = ElasticsearchPropertyUtil.isElasticsearchEnabled();
			result.addVariable("elasticsearchEnabled", elasticsearchEnabled);
			boolean async = AppUtil.getProperty("com.lc.ibps.async.data.template.enabled", Boolean.class, false);
			result.addVariable("async", async);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取数据模版信息(批量)", notes = "根据key获取数据模版信息(批量)")
	@Override
	public APIResult<Map<String, Object>> getTemplateData(
			@ApiParam(name = "dataTemplateKeys", value = "数据模版id", required = true) @RequestParam(name = "dataTemplateKeys", required = true) String dataTemplateKeys) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		if (logger.isDebugEnabled()) {
			logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.getTemplateData()--->dataTemplateKeys={}",
					dataTemplateKeys);
		}
		try {
			Map<String, Object> jsonObject = JacksonUtil.toMap(dataTemplateKeys);
			Iterator<String> iterator = jsonObject.keySet().iterator();
			Map<String, Object> data = new HashMap<String, Object>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String templateKey = MapUtil.getString(jsonObject, key);
				DataTemplatePo po = dataTemplateRepository.getByKey(templateKey);
				String currentUserId = ContextUtil.getCurrentUserId();
				String templateData = JacksonUtil
						.toJsonString(JacksonDataTemplateBuilder.buildData(po, currentUserId, true, true));
				data.put(key, templateData);
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("result", true);
			map.put("data", data);
			result.setData(map);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "判断模版key是否存在", notes = "判断模版key是否存在")
	@Override
	public APIResult<Boolean> isKeyExists(
			@ApiParam(name = "dataTemplateId", value = "数据模版id", required = false) @RequestParam(name = "dataTemplateId", required = false) String dataTemplateId,
			@ApiParam(name = "dataTemplateKey", value = "数据模版key", required = true) @RequestParam(name = "dataTemplateKey", required = true) String dataTemplateKey) {
		APIResult<Boolean> result = new APIResult<Boolean>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"com.lc.ibps.form.provider.DataTemplateProvider.isKeyExists()--->dataTemplateId={}, dataTemplateKey={}",
						dataTemplateId, dataTemplateKey);
			}
			boolean isExists = dataTemplateRepository.isKeyExists(dataTemplateKey, dataTemplateId);
			result.setData(isExists);
			boolean elasticsearchEnabled = ElasticsearchPropertyUtil.isElasticsearchEnabled();
			result.addVariable("elasticsearchEnabled", elasticsearchEnabled);
			boolean async = AppUtil.getProperty("com.lc.ibps.async.data.template.enabled", Boolean.class, false);
			result.addVariable("async", async);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存数据模版信息", notes = "保存数据模版信息", hidden = true, extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	@Deprecated
	public APIResult<String> save(
			@ApiParam(name = "data", value = "数据模板json数据", required = true) @RequestParam(name = "data", required = true) String data) {
		APIResult<String> result = new APIResult<String>();
		String message = null;
		int resultMessage = 0;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.save()--->data={}", data);
			}
			DataTemplatePo dataTemplatePo = JacksonDataTemplateBuilder.build(data);
			boolean isExists = dataTemplateRepository.isKeyExists(dataTemplatePo.getKey(), dataTemplatePo.getId());
			if (isExists) {
				message = I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".isExists",
						new Object[] { dataTemplatePo.getKey() });
			} else {
				dataTemplate.save(dataTemplatePo);
				message = I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".save");
				result.addVariable("id", dataTemplatePo.getId());
				resultMessage = 1;
			}
			result.setData(String.valueOf(resultMessage));
			result.setMessage(message);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@Signature
	@ApiOperation(value = "保存数据模版信息", notes = "保存数据模版信息", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Override
	public APIResult<String> saveVo(
			@ApiParam(name = "dataTemplateRequestVo", value = "数据模板请求对象", required = true) @RequestBody(required = true) DataTemplateRequestVo dataTemplateRequestVo) {
		APIResult<String> result = new APIResult<String>();
		String message = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.saveVo()--->data={}",
						dataTemplateRequestVo.getData());
			}
			DataTemplatePo dataTemplatePo = JacksonDataTemplateBuilder.build(dataTemplateRequestVo.getData());
			boolean isExists = dataTemplateRepository.isKeyExists(dataTemplatePo.getKey(), dataTemplatePo.getId());
			if (isExists) {
				throw new BaseException(StateEnum.ERROR_FORM_DATATPL_KEY_ALREADY_EXISTS.getCode(),
						String.format(StateEnum.ERROR_FORM_DATATPL_KEY_ALREADY_EXISTS.getText(), dataTemplatePo.getKey()),
						dataTemplatePo.getKey());
			}
			dataTemplate.save(dataTemplatePo);
			message = I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".save");
			result.addVariable("id", dataTemplatePo.getId());
			result.setMessage(message);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@Signature
	@ApiOperation(value = "删除(批量)数据模版", notes = "删除数据模版", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Override
	public APIResult<Void> remove(
			@ApiParam(name = "dataTemplateIds", value = "数据模板id数组", required = true) @RequestParam(name = "dataTemplateIds", required = true) String[] dataTemplateIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.remove()--->dataTemplateIds={}",
						Arrays.toString(dataTemplateIds));
			}
			dataTemplate.deleteByIds(dataTemplateIds);
			result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "导出数据", notes = "导出数据")
	@Override
	public void exportData(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		ByteArrayOutputStream bos = null;
		DataTemplateExportRecordPo exportRecordPo = null;
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			exportRecordPo = DataTemplateUtil.createRecordExportTask(collectionManager, dataTemplateExportRecord, request);
			String tplKey = exportRecordPo.getDataTemplateKey();
			Boolean isAddTasks = null;
			// The key is per server instance: "form.data.template.export.single.thread." followed
			// by the client IP, a dot and the port. The validator is created in both modes but
			// validated only in single mode.
			String key = StringUtil.build("form.data.template.export.single.thread.", AppUtil.getApplicationClientIp(), ".", AppUtil.getServerPort());
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator(key, "export", null, null);

			if (single) {
				// Errors with hasError mean another export on this node already holds the key.
				HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
				if (null != errors && errors.hasError()) {
					APIResult<Void> result = new APIResult<>();
					result.setState(StateEnum.ERROR_FORM_DATA_IS_EXPORTING.getCode());
					result.setMessage(StateEnum.ERROR_FORM_DATA_IS_EXPORTING.getText());
					PrintWriter writer = null;
					try {
						HttpServletResponse response = getResponse();
						response.setCharacterEncoding("UTF-8");
						response.setContentType("text/html; charset=UTF-8");
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						writer = response.getWriter();
						writer.print(result.toJsonString());
						writer.flush();
						writer.close();
						// This return runs inside try, so the inner finally first marks the record
						// ERROR and closes the writer, and the outer finally then releases the
						// task key and validator.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (BeanUtils.isNotEmpty(exportRecordPo)) {
							exportRecordPo.setStatus(DataTemplateExportStatus.ERROR.getValue());
							exportRecordPo.setCompleteTime(new Date());
							exportRecordPo.setCause("导出线程数量超数限制");
							dataTemplateExportRecord.save(exportRecordPo);
						}
						if (writer != null) {
							writer.close();
						}
					}
				}
			} else {
				// Returns false when the configured limits refuse another export task for this
				// template key.
				isAddTasks = DataTemplateUtil.addExportDataTasks(dataTemplateExportRecordRepository, globalLimit, tplLimit, exportType, tplKey);
				if (!isAddTasks) {
					APIResult<Void> result = new APIResult<>();
					if ("global".equals(this.exportType)) {
						result.setState(StateEnum.ERROR_FORM_DATA_IS_EXPORTING_GLOBAL_EXCEEDED_VALUE.getCode());
						result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_FORM_DATA_IS_EXPORTING_GLOBAL_EXCEEDED_VALUE.getCode(), new Object[] { this.globalLimit }));
					} else if ("datatemplate".equals(this.exportType)) {
						result.setState(StateEnum.ERROR_FORM_DATA_IS_EXPORTING_TPL_EXCEEDED_VALUE.getCode());
						// The per-template message takes both limits as arguments, the global
						// first and then the per-template one.
						result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_FORM_DATA_IS_EXPORTING_TPL_EXCEEDED_VALUE.getCode(), new Object[] { this.globalLimit, this.tplLimit }));
					}
					PrintWriter writer = null;
					try {
						HttpServletResponse response = getResponse();
						response.setCharacterEncoding("UTF-8");
						response.setContentType("text/html; charset=UTF-8");
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						writer = response.getWriter();
						writer.print(result.toJsonString());
						writer.flush();
						writer.close();
						return;
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (BeanUtils.isNotEmpty(exportRecordPo)) {
							exportRecordPo.setStatus(DataTemplateExportStatus.ERROR.getValue());
							exportRecordPo.setCompleteTime(new Date());
							exportRecordPo.setCause("导出线程数量超数限制");
							dataTemplateExportRecord.save(exportRecordPo);
						}
						if (writer != null) {
							writer.close();
						}
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.exportData()--->params={}",
						(BeanUtils.isNotEmpty(request.getParameters().toString()) ? request.getParameters().toString() : ""));
			}
			// RUNNING is saved before the data is read; FINISHED and the completion time are saved
			// only after the bytes are handed to the download.
			exportRecordPo.setStatus(DataTemplateExportStatus.RUNNING.getValue());
			dataTemplateExportRecord.save(exportRecordPo);
			Map<String, Object> resultMap = DataTemplateExportHelper.exportDataMap(request);
			Workbook workbook = DataTemplateExportHelper.exportExcel((ExportParams) resultMap.get("params"), (List) resultMap.get("entityList"), (Collection<?>) resultMap.get("mapList"));
			// The extension follows the workbook type: an HSSFWorkbook gives ".xls", any other
			// ".xlsx"; fileName "orders" becomes "dataTemplate_orders.xlsx".
			String fileName = StringUtil.build("dataTemplate_", resultMap.get("fileName"), workbook instanceof HSSFWorkbook ? ".xls" : ".xlsx");
			// The whole workbook is written to memory first and sent as one byte array.
			bos = new ByteArrayOutputStream();
			workbook.write(bos);
			byte[] barray = bos.toByteArray();
			com.lc.ibps.base.web.util.RequestUtil.downLoadFileByByte(getRequest(), getResponse(), barray, fileName);
			exportRecordPo.setStatus(DataTemplateExportStatus.FINISHED.getValue());
			exportRecordPo.setCompleteTime(new Date());
			dataTemplateExportRecord.save(exportRecordPo);
		} catch (Exception e) {
			logger.error("/data/template/exportData", e);
			APIResult<Void> result = new APIResult<>();
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(), StateEnum.ERROR_FORM_DATATPL.getText(), e);
			// The record is marked ERROR with the analysed cause before the JSON error is written
			// with status 500.
			if (BeanUtils.isNotEmpty(exportRecordPo)) {
				exportRecordPo.setStatus(DataTemplateExportStatus.ERROR.getValue());
				exportRecordPo.setCompleteTime(new Date());
				exportRecordPo.setCause(ExceptionUtil.analysisCause(e));
				dataTemplateExportRecord.save(exportRecordPo);
			}
			PrintWriter writer = null;
			try {
				HttpServletResponse response = getResponse();
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/html; charset=UTF-8");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				writer = response.getWriter();
				writer.print(result.toJsonString());
				writer.flush();
				writer.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}finally {
			// Runs after both the success and every failure path, so the task slot and the unique
			// key are released however the export ends.
			DataTemplateUtil.removeTaskKey(collectionManager, exportRecordPo);
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@ApiOperation(value = "导出数据", notes = "导出数据")
	@Override
	public APIResult<Map<String, String>> exportDataNew(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Map<String, String>> result = new APIResult<>();
		DataTemplateExportRecordPo exportRecordPo = null;
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		boolean published = false;
		try {
			exportRecordPo = DataTemplateUtil.createRecordExportTask(collectionManager, dataTemplateExportRecord, request);
			String tplKey = exportRecordPo.getDataTemplateKey();
			Boolean isAddTasks = null;
			// In this method the validator exists only in single mode; otherwise it stays null
			// when processAfterInvoke runs.
			if (single) {
				String key = StringUtil.build("form.data.template.export.single.thread.", AppUtil.getApplicationClientIp(), ".", AppUtil.getServerPort());
				uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator(key, "export", null, null);
				HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
				if (null != errors && errors.hasError()) {
					throw new BaseException(StateEnum.ERROR_FORM_DATA_IS_EXPORTING.getCode(), StateEnum.ERROR_FORM_DATA_IS_EXPORTING.getText());
				}
			} else {
				isAddTasks = DataTemplateUtil.addExportDataTasks(dataTemplateExportRecordRepository, globalLimit, tplLimit, exportType, tplKey);
				// If exportType is neither "global" nor "datatemplate", neither exception fires
				// and the export goes ahead.
				if (!isAddTasks) {
					if ("global".equals(this.exportType)) {
						throw new BaseException(StateEnum.ERROR_FORM_DATA_IS_EXPORTING_GLOBAL_EXCEEDED_VALUE.getCode(),
								String.format(StateEnum.ERROR_FORM_DATA_IS_EXPORTING_GLOBAL_EXCEEDED_VALUE.getText(), this.globalLimit), this.globalLimit);
					}
					if ("datatemplate".equals(this.exportType)) {
						throw new BaseException(StateEnum.ERROR_FORM_DATA_IS_EXPORTING_TPL_EXCEEDED_VALUE.getCode(), 
								String.format(StateEnum.ERROR_FORM_DATA_IS_EXPORTING_TPL_EXCEEDED_VALUE.getText(), this.globalLimit, this.tplLimit), this.globalLimit, this.tplLimit);
					}
				}
			}
			// The static engine check decides between publishing an asynchronous job and running
			// the export on this request thread.
			if (DisruptorEngine.isDisruptorInvoke()) {
				DisruptorModel<ExecutionVo> model = new DisruptorModel<>();
				if (disruptorEngine == null) {
					logger.warn("DisruptorEngine is null.");
					throw new BaseException(StateEnum.ERROR_DISRUPTORENGIN_NULL.getCode(),
							StateEnum.ERROR_DISRUPTORENGIN_NULL.getText());
				}
				// Effectively-final copy so the lambda can capture the record.
				DataTemplateExportRecordPo finalExportRecordPo = exportRecordPo;
				Function<ExecutionVo, Void> execution = execVo -> {
					if (BeanUtils.isEmpty(execVo)) {
						return null;
					}
					try {
						// The worker thread gets the caller's context vo and request attributes
						// from the ExecutionVo, because the request thread's thread-local state is
						// not present there.
						ContextUtil.setContextVo(execVo.getVo());
						RequestContextHolder.setRequestAttributes(execVo.getRequestAttributes());
						// 非请求线程中切换租户数据源
						if (TenantUtil.isTenantEnabled()) {
							//获取导出时候的数据源别名
							String tenantDsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
							// A blank tenant alias leaves the worker's data source unchanged.
							if (StringUtil.isNotBlank(tenantDsAlias)) {
								DbContextHolder.setDataSource(tenantDsAlias, DbUtil.getCurDBtype());
								TenantContext.setTenantDsAlias(tenantDsAlias);
							}
						}
						// The record is marked RUNNING only when the worker actually starts the
						// job, not when it is queued.
						finalExportRecordPo.setStatus(DataTemplateExportStatus.RUNNING.getValue());
						dataTemplateExportRecord.save(finalExportRecordPo);
						Map<String, Object> exportResultMap = DataTemplateExportHelper.exportDataMap(request);
						// 切换数据源
						if (StringUtil.isNotBlank(execVo.getDsAlias())) {
							// Data is read under the tenant alias first; before exportSync stores
							// the file, the source is switched to the alias captured on the
							// request thread, if one was recorded.
							DbContextHolder.setDataSource(execVo.getDsAlias(), DbUtil.getCurDBtype());
						}
						AttachmentPo attachmentPo = DataTemplateUtil.exportSync(request, exportResultMap);
						finalExportRecordPo.setStatus(DataTemplateExportStatus.FINISHED.getValue());
						finalExportRecordPo.setCompleteTime(new Date());
						dataTemplateExportRecord.save(finalExportRecordPo);
						// The requesting user, captured as cuser at publish time, is sent the file
						// details read from the stored attachment.
						SocketMessageUtil.pushSomebodyFiles(execVo.getCuser(), attachmentPo.getMd5(),
								attachmentPo.getFileName(), execVo.getCuser(), attachmentPo.getFilePath(), attachmentPo.getId(),
								attachmentPo.getStoreType(), attachmentPo.getExt());
					} catch (Exception e1) {
						logger.error("生成数据失败:{}", e1.getMessage(), e1);
						// On failure the record gets the cause "数据模板【name】生成数据文件失败，" followed by
						// the analysed cause, with name taken from the response_data JSON, and the
						// same text is pushed to the requester as a text message from "-1".
						String type = "text";
						String toUserId = execVo.getCuser();
						String fromUserId = "-1";
						String name = JacksonUtil.getString(request.getParameter("response_data"), "name");
						String body = StringUtil.build("数据模板【", name, "】生成数据文件失败，", ExceptionUtil.analysisCause(e1));
						finalExportRecordPo.setStatus(DataTemplateExportStatus.ERROR.getValue());
						finalExportRecordPo.setCompleteTime(new Date());
						finalExportRecordPo.setCause(body);
						dataTemplateExportRecord.save(finalExportRecordPo);
						List<String> toUserIdList = new ArrayList<>();
						toUserIdList.add(toUserId);
						SocketMessageUtil.pushSomebodiesMessage(toUserIdList, fromUserId, type, body, null);
					} finally {
						// 清理上下文
						// 避免线程池造成的上下文不一致问题
						ContextUtil.cleanAll();
						// Besides clearing contexts, this finally releases the task key and the
						// unique validator carried in the ExecutionVo, because the request thread
						// skips both once published is true.
						TenantContext.clear();
						DbContextHolder.clearDataSource();
						DataTemplateUtil.removeTaskKey(collectionManager, finalExportRecordPo);
						HandlerValidationUtil.processAfterInvoke(execVo.getValidator());
					}
					return null;
				};
				// Captures the request, the context vo and the servlet request attributes at
				// publish time for use on the worker thread.
				ExecutionVo vo = new ExecutionVo(request, ContextUtil.getContextVo(),
						(ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
				// 记录当前数据源别名
				String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
				// The alias resolved on the request thread is kept only when non-blank; otherwise
				// the worker makes no second switch before storing the file.
				if (StringUtil.isNotBlank(dsAlias)) {
					vo.setDsAlias(dsAlias);
				}
				vo.setCuser(ContextUtil.getCurrentUserId());
				vo.setValidator(uniqueHandlerValidator);
				model.setContext(LogUtil.getMDC());
				model.setExecution(execution);
				model.setExecutionInput(vo);
				model.setCopy(false);
				disruptorEngine.publishEvent(model);
				// Set only after publishEvent returns, so if publishing throws, the outer catch
				// marks the record ERROR and the outer finally still releases the resources.
				published = true;
				// The asynchronous branch returns only this message; the file reaches the user
				// through the socket push.
				result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".export.data.async"));
			} else {
				try {
					// Export failures here are handled by the inner catch, so the outer catch
					// never sees them. The task key is removed in the inner finally and again in
					// the outer finally, because published stays false.
					result.addVariable("async", false);
					exportRecordPo.setStatus(DataTemplateExportStatus.RUNNING.getValue());
					dataTemplateExportRecord.save(exportRecordPo);
					Map<String, Object> resultMap = DataTemplateExportHelper.exportDataMap(request);
					AttachmentPo po = DataTemplateUtil.exportSync(request, resultMap);
					Map<String, String> rsMap = new HashMap<>();
					rsMap.put("attachmentId", po.getId());
					// fileName joins the stored name and extension with a dot, for example
					// "report" and "xlsx" give "report.xlsx".
					rsMap.put("fileName",StringUtil.build(po.getFileName(), ".", po.getExt()));
					result.setData(rsMap);
					result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".export.data"));
					exportRecordPo.setStatus(DataTemplateExportStatus.FINISHED.getValue());
					exportRecordPo.setCompleteTime(new Date());
					dataTemplateExportRecord.save(exportRecordPo);
				} catch (Exception e) {
					exportRecordPo.setStatus(DataTemplateExportStatus.ERROR.getValue());
					exportRecordPo.setCompleteTime(new Date());
					exportRecordPo.setCause(ExceptionUtil.analysisCause(e));
					dataTemplateExportRecord.save(exportRecordPo);
					setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
							StateEnum.ERROR_FORM_DATATPL.getText(), e);
				}finally {
					// 清理任务执行队列
					DataTemplateUtil.removeTaskKey(collectionManager, exportRecordPo);
				}
			}
		} catch (Exception e) {
			// Reached by limit refusals, record creation failures and publish failures; the
			// record, if one was created, is marked ERROR before the error result is returned, and
			// the finally below still runs.
			if (BeanUtils.isNotEmpty(exportRecordPo)) {
				exportRecordPo.setStatus(DataTemplateExportStatus.ERROR.getValue());
				exportRecordPo.setCompleteTime(new Date());
				exportRecordPo.setCause(ExceptionUtil.analysisCause(e));
				dataTemplateExportRecord.save(exportRecordPo);
			}
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
			return result;
		}finally {
			// 异步导出时由导出任务自己释放
			if (!published) {
				// 必须要后置执行，以便于元素的删除
				HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
				// 清理任务执行队列
				DataTemplateUtil.removeTaskKey(collectionManager, exportRecordPo);
			}
		}
		return result;
	}

	@ApiOperation(value = "导出空数据文件", notes = "导出空数据文件")
	@Override
	public void exportDataTpl(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {

		ByteArrayOutputStream bos = null;
		try {
			Map<String, Object> resultMap = DataTemplateExportHelper.exportDataTplMap(request);
			Workbook workbook = DataTemplateExportHelper.exportExcel((ExportParams) resultMap.get("params"), (List) resultMap.get("entityList"), (Collection<?>) resultMap.get("mapList"));
			String fileName = StringUtil.build("dataTemplate_", resultMap.get("fileName"), workbook instanceof HSSFWorkbook ? ".xls" : ".xlsx");
			bos = new ByteArrayOutputStream();
			workbook.write(bos);
			byte[] barray = bos.toByteArray();
			com.lc.ibps.base.web.util.RequestUtil.downLoadFileByByte(getRequest(), getResponse(), barray, fileName);
		} catch (Exception e) {
			logger.error("/data/template/export/data/tpl", e);
			APIResult<Void> result = new APIResult<>();
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
			PrintWriter writer = null;
			try {
				HttpServletResponse response = getResponse();
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/html; charset=UTF-8");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				writer = response.getWriter();
				writer.print(result.toJsonString());
				writer.flush();
				writer.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@ApiOperation(value = "导出数据模板", notes = "导出数据模板")
	@Override
	public void exportTemplate(
			@ApiParam(name = "templateIds", value = "数据模板Id集合", required = true) @RequestParam(name = "templateIds", required = true) List<String> templateIds)
			throws Exception {

		String realFilePath = null;
		String zipFilePath = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.exportTemplate()--->templateIds={}",
						Arrays.toString(templateIds.toArray(new String[templateIds.size()])));
			}
			String rootRealPath = AppFileUtil.getRealPath(StringUtil.build("/", AppFileUtil.TEMP_PATH));
			String uuid = UniqueIdUtil.getId();
			String fileName = StringUtil.build("dataTemplate_", uuid);
			realFilePath = StringUtil.build(rootRealPath, File.separator, fileName);
			// Each of the five flags asks exportDataTemplate to include that part: the template,
			// its fields, its display templates, its datasets and its app settings.
			Map<String, Boolean> map = new HashMap<String, Boolean>();
			map.put("dataTemplate", true);
			map.put("dataTemplateField", true);
			map.put("dataTemplateTpl", true);
			map.put("dataSet", true);
			map.put("dataTemplateApp", true);
			String strXml = dataTemplateRepository.exportDataTemplate(templateIds, map);

			// The XML file is named like its directory:
			// <temp>/dataTemplate_<id>/dataTemplate_<id>.xml.
			FileUtil.writeFile(StringUtil.build(realFilePath, File.separator, fileName, ".xml"), strXml);
			ZipUtil.zip(realFilePath, true);
			String zipFileName = StringUtil.build(fileName, ".zip");
			// The archive path is computed as the directory name plus ".zip" at the same level,
			// and the download reads from that path.
			zipFilePath = StringUtil.build(rootRealPath, File.separator, zipFileName);
			com.lc.ibps.base.web.util.RequestUtil.downLoadFile(getRequest(), getResponse(), zipFilePath, zipFileName);
		} catch (Exception e) {
			logger.error("/data/template/exportTemolate", e);
			throw e;
		}finally {
			// Cleanup runs on success and failure; each path is deleted only if it was assigned
			// and the file exists.
			if (realFilePath != null) {
				File dir = new File(realFilePath);
				if (dir.exists()) {
					FileUtil.deleteDir(dir);
				}
			}
			if (zipFilePath != null) {
				File zip = new File(zipFilePath);
				if (zip.exists()) {
					FileUtil.deleteFile(zipFilePath);
				}
			}
		}

	}

	@Signature
	@ApiOperation(value = "导入数据模板", notes = "导入数据模板", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Override
	public APIResult<Void> importTemplate(
			@ApiParam(name = "file", value = "业务对象定义文件", required = true) @RequestParam(name = "file", required = true) MultipartFile file,
			@ApiParam(name = "typeId", value = "分类类型Id", required = false) @RequestParam(name = "typeId", required = false) String typeId)
			throws Exception {

		APIResult<Void> result = new APIResult<Void>();
		String unZipFilePath = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.importTemplate()--->file.size={}",
						(BeanUtils.isNotEmpty(file) ? file.getSize() : 0));
			}
			unZipFilePath = AppFileUtil.unZipFile(file);
			dataTemplate.importDataTemplate(unZipFilePath, typeId);
			result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".importTemplate"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}finally {
			// If unzipping failed, unZipFilePath is null and new File(null) throws
			// NullPointerException, which the empty catch swallows along with any delete failure.
			try {
				File dir = new File(unZipFilePath);
				if (dir.exists()) {
					FileUtil.deleteDir(dir);
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	@Signature
	@Deprecated
	@ApiOperation(value = "删除表单数据", notes = "删除表单数据", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Override
	public APIResult<Void> removeFormData(
			@ApiParam(name = "formKey", value = "表单Key", required = true) @RequestParam(name = "formKey", required = true) String formKey,
			@ApiParam(name = "ids", value = "主键id值", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		// Wraps the form key and ids into the request vo and uses the body-based overload.
		return removeFormData(new DataTemplateDataRemoveRequestVo(formKey, ids));
	}

	@Signature
	@ApiOperation(value = "删除表单数据", notes = "删除表单数据", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Override
	public APIResult<Void> removeFormData(
			@ApiParam(name = "dataTemplateDataRemoveRequestVo", value = "数据模板数据删除请求vo", required = true) @RequestBody(required = true) DataTemplateDataRemoveRequestVo dataTemplateDataRemoveRequestVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			FormDefPo formDefPo = formDefRepository.getByFormKey(dataTemplateDataRemoveRequestVo.getFormKey());
			Assert.isFalse(FormType.COMBINATION.key().equalsIgnoreCase(formDefPo.getFormType()),
					StateEnum.ERROR_FORM_TYPE_NOT_SUPPORTED_RM.getText(),
					StateEnum.ERROR_FORM_TYPE_NOT_SUPPORTED_RM.getCode(), formDefPo.getName());
			FormBoPo formBo = formDefPo.getFormBo();
			BoDefPo boDefPo = boDefRepository.getByDefId(formBo.getBoId());
			Map<String, List<Object[]>> sqls = boInstanceHelper.createRemoveDataObjectSql("all", boDefPo.getCode(),
					boDefPo.getVersion(), dataTemplateDataRemoveRequestVo.getIds());
			// The data source is switched only after the form and BO definitions were loaded, so
			// those lookups use the default source.
			DbContextHolder.setDataSource(boDefPo.getDsAlias(), null);
			Map<String, Object> params = new HashMap<>();
			params.put("ids", dataTemplateDataRemoveRequestVo.getIds());
			DataObjectModel model = new DataObjectModel();
			model.setBoDef(boDefPo);
			boInstanceService.execute("remove", model, sqls, params);
			if (boDefPo.isMongodbStorage()) {
				mongodbBoInstanceService.removeDataObject(boDefPo, dataTemplateDataRemoveRequestVo.getIds());
			}
			// One audit log entry per id, each with op "delete" and the BO code as module.
			for (String id : dataTemplateDataRemoveRequestVo.getIds()) {
				LogPo logPo = LogUtils.create().bizKey(id).type("data").request(getRequest()).op("delete").moduleCode(boDefPo.getCode()).build();
				LogUtils.saveLog(logPo);
			}
			if (boInstanceService.isUpdateLogOpenning()) {
				for (String id : dataTemplateDataRemoveRequestVo.getIds()) {
					// The old data for the event holds only the primary key: with pk column "id_"
					// and id "7" it is {"id_":"7"}, and the new data is null.
					Map<String, Object> oldData = new HashMap<String, Object>();
					oldData.put(boDefPo.getPk(), id);
					// Cleared before each event so the BO definition lookup inside the call runs
					// without the business data source.
					DbContextHolder.clearDataSource();
					BoDataLogHelper.publishEvent(boInstanceService, boDefRepository.getByDefId(formBo.getBoId()), DataCommand.REMOVE.getCode(),
							JacksonUtil.toJsonString(oldData), null);
				}
			}
			result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".removeFormData"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
			return result;
		} finally {
			DbContextHolder.clearDataSource();
		}
		return result;
	}

	@Signature
	@ApiOperation(value = "逻辑删除表单数据", notes = "逻辑删除表单数据", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Override
	public APIResult<Void> removeFormDataByLogic(
			@ApiParam(name = "dataTemplateDataRemoveRequestVo", value = "数据模板数据删除请求vo", required = true) @RequestBody(required = true) DataTemplateDataRemoveRequestVo dataTemplateDataRemoveRequestVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {

			FormDefPo formDefPo = formDefRepository.getByFormKey(dataTemplateDataRemoveRequestVo.getFormKey());
			Assert.isFalse(FormType.COMBINATION.key().equalsIgnoreCase(formDefPo.getFormType()),
					StateEnum.ERROR_FORM_TYPE_NOT_SUPPORTED_RM.getText(),
					StateEnum.ERROR_FORM_TYPE_NOT_SUPPORTED_RM.getCode(), formDefPo.getName());
			FormBoPo formBo = formDefPo.getFormBo();
			BoDefPo boDefPo = boDefRepository.getByDefId(formBo.getBoId());

			String formData = JacksonFormDefDataBuilder.buildFormOptionData(formDefPo, null);
			// The form options are built without data only to read whether ES online sync is
			// enabled.
			boolean isOpenEsSyncOnline = FormDataExecutorStrategyFactory.get().isOpenEsSyncOnline(formData);
			Map<String, List<Object[]>> sqls = boInstanceHelper.createRemoveDataObjectByLogicSql("all", boDefPo.getCode(), boDefPo.getVersion(), dataTemplateDataRemoveRequestVo.getIds(), isOpenEsSyncOnline);

			DbContextHolder.setDataSource(boDefPo.getDsAlias(), null);
			Map<String, String> oldDataMap = new HashMap<String, String>();
			// The snapshot must be taken before execute, since afterwards the rows already carry
			// the logical-delete change; ids with no row get no entry.
			if (boInstanceService.isUpdateLogOpenning()) {
				for (String id : dataTemplateDataRemoveRequestVo.getIds()) {
					DataObjectModel dataObject = boInstanceService.getDataObject("table", id, boDefPo.getCode(), boDefPo.getVersion());
					if (BeanUtils.isNotEmpty(dataObject)) {
						oldDataMap.put(id, dataObject.getData());
					}
				}
			}
			Map<String, Object> params = new HashMap<>();
			params.put("ids", dataTemplateDataRemoveRequestVo.getIds());
			DataObjectModel model = new DataObjectModel();
			model.setBoDef(boDefPo);
			boInstanceService.execute("removeLogic", model, sqls, params);
			// Cleared right after execute so the MongoDB removal and the audit logging below run
			// without the business data source.
			DbContextHolder.clearDataSource();

			if (boDefPo.isMongodbStorage()) {
				mongodbBoInstanceService.removeDataObjectByLogic(boDefPo, dataTemplateDataRemoveRequestVo.getIds(), false);
			}
			for (String id : dataTemplateDataRemoveRequestVo.getIds()) {
				LogPo logPo = LogUtils.create().bizKey(id).type("data").request(getRequest()).op("delete").moduleCode(boDefPo.getCode()).build();
				LogUtils.saveLog(logPo);
			}
			if (boInstanceService.isUpdateLogOpenning()) {
				for (String id : dataTemplateDataRemoveRequestVo.getIds()) {
					// Each re-read switches to the BO data source and clears it again before the
					// event is published.
					DbContextHolder.setDataSource(boDefPo.getDsAlias(), null);
					DataObjectModel dataObject = boInstanceService.getDataObject("table", id, boDefPo.getCode(), boDefPo.getVersion());
					DbContextHolder.clearDataSource();
					String oldData = oldDataMap.get(id);
					String newData = dataObject.getData();
					// A logical delete is logged as an UPDATE, pairing the snapshot with the
					// re-read row; an id with no snapshot passes null as the old data.
					BoDataLogHelper.publishEvent(boInstanceService, boDefRepository.getByDefId(formBo.getBoId()),
							DataCommand.UPDATE.getCode(), oldData, newData);
				}
			}
			result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".removeFormData"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
			return result;
		} finally {
			DbContextHolder.clearDataSource();
		}
		return result;
	}

	@Signature
	@ApiOperation(value = "保存表单数据", notes = "保存表单数据", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Override
	public APIResult<Void> saveFormDataVo(
			@ApiParam(name = "dataTemplateRequestVo", value = "数据模板请求vo", required = true) @RequestBody(required = true) DataTemplateRequestVo dataTemplateRequestVo) {
		APIResult<Void> result = new APIResult<Void>();
		String saveType = "table";
		DataObjectModel dataObject = null;
		Integer boVersion = 0;
		String formData = null;
		boolean isDraft = dataTemplateRequestVo.isDraft();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"com.lc.ibps.form.provider.DataTemplateProvider.saveFormDataVo()--->formKey={}, boCode={}, pk={}, data={}, version={}",
						dataTemplateRequestVo.getFormKey(), dataTemplateRequestVo.getBoCode(),
						dataTemplateRequestVo.getPk(), dataTemplateRequestVo.getData(),
						dataTemplateRequestVo.getVersion());
			}
			if (BeanUtils.isEmpty(dataTemplateRequestVo.getData())) {
				throw new BaseException(StateEnum.ERROR_FORM_BO_DATA_NULL.getCode(),
						StateEnum.ERROR_FORM_BO_DATA_NULL.getText());
			}
			FormDefPo formDefPo = formDefRepository.getByFormKey(dataTemplateRequestVo.getFormKey());

			// Combination forms cannot be saved here; the assertion message includes the form
			// name.
			Assert.isFalse(FormType.COMBINATION.key().equalsIgnoreCase(formDefPo.getFormType()),
					StateEnum.ERROR_FORM_TYPE_NOT_SUPPORTED_SAVE.getText(),
					StateEnum.ERROR_FORM_TYPE_NOT_SUPPORTED_SAVE.getCode(), formDefPo.getName());

			FormBoPo formBo = formDefPo.getFormBo();
			BoDefPo boDefPo = boDefRepository.get(formBo.getBoId());
			// A missing BO definition fails with ERROR_FORM_BO_NOT_EXIST, using "null" as the id
			// when the form's BO id is blank.
			Assert.notNull(boDefPo, StateEnum.ERROR_FORM_BO_NOT_EXIST.getText(),
					StateEnum.ERROR_FORM_BO_NOT_EXIST.getCode(),
							(StringUtil.isBlank(formBo.getBoId())) ? "null" : formBo.getBoId());
			String oldData = null;
			String newData = null;
			boVersion = boDefPo.getVersion();
			// The existing row is looked up with the request's boCode and the definition's
			// version.
			if (StringUtil.isNotEmpty(dataTemplateRequestVo.getPk())) {
				dataObject = boInstanceService.getDataObject(saveType, dataTemplateRequestVo.getPk(),
						dataTemplateRequestVo.getBoCode(), boVersion);
			}
			// No pk, or a pk with no stored row, yields a new object built from the definition
			// found by code and version, marked "add"; otherwise the stored row is merged with the
			// request data, marked "update", and its previous data kept as oldData.
			if (BeanUtils.isEmpty(dataObject)) {
				BoDefPo boDefByCode = boDefRepository.getByCode(boDefPo.getCode(), boDefPo.getVersion());
				dataObject = boInstanceRepository.getDataObjectModelByBoDef(boDefByCode,
						dataTemplateRequestVo.getData());
				dataObject.setOperationMode("add");
			} else {
				oldData = dataObject.getData();
				boInstanceService.mergerDataObject(dataObject, dataTemplateRequestVo.getData());
				dataObject.setOperationMode("update");
			}
			dataObject.setCurUserId(ContextUtil.getCurrentUserId());
			dataObject.setCurAccount(ContextUtil.getCurrentUserAccount());
			dataObject.setTenantId(TenantContext.getCurrentTenantId());
			dataObject.setOptIp(RequestUtil.getIpAddr(getRequest()));
			dataObject.setPageVersion(dataTemplateRequestVo.getVersion());

			// The form options are built with the request data and attached to the object; the
			// same string feeds both uniqueness checks.
			formData = JacksonFormDefDataBuilder.buildFormOptionData(formDefPo, dataTemplateRequestVo.getData());
			dataObject.setFormOptions(formData);

			if (this.boDataUniqueValidationEnabled) {
				// 保存之前先进行唯一标识验证
				JacksonValidateUtils.uniqueBefore(formData, dataObject.getData());
			}
			String resultId = null;
			String op = "add";
			Object diffData = null;
			if (boDefPo.isMongodbStorage()) {
				BoResultVo resultVo = mongodbBoInstanceService.save(dataObject);
				// The MongoDB service reports a failure through getE on the result rather than by
				// throwing; it is rethrown here so the catch builds the error result.
				if (BeanUtils.isNotEmpty(resultVo.getE())) {
					throw resultVo.getE();
				}
				resultId = resultVo.getResultId();
				op = resultVo.getOp();
				diffData = resultVo.getVariable("diffData");
				// Drafts are stored but not pushed to the sync queue; their diffData is returned
				// to the caller at the end.
				if (!isDraft) {
					QueueUtil.pushToMqRelative(rabbitDataSyncQueueProducer, businessDataSyncHandler, boDefPo, dataObject);
				}
			} else {
				Pair<List<String>, Pair<SqlMapVo, Map<String, List<Object[]>>>> pair = boInstanceHelper
						.createSaveBoData2TableSql(saveType, dataObject);
				List<String> list = pair.getFirst();
				Pair<SqlMapVo, Map<String, List<Object[]>>> sqlPair = pair.getSecond();
				DbContextHolder.setDataSource(boDefPo.getDsAlias(), null);
				boInstanceService.saveBoData2Table(dataObject, list, sqlPair.getSecond());
				// The SqlMapVo, when present, supplies the key and op: mainKey "123" with op
				// "update" gives resultId "123" and op "update". Without it, the object's own id
				// and the operation mode set above are used.
				resultId = BeanUtils.isNotEmpty(sqlPair.getFirst()) ? sqlPair.getFirst().getMainKey()
						: dataObject.getId();
				op = BeanUtils.isNotEmpty(sqlPair.getFirst()) ? sqlPair.getFirst().getOp() : dataObject.getOperationMode();
				dataObject.setId(resultId);
				// The resolved id is written back both as the object id and under the definition's
				// primary-key attribute code.
				dataObject.set(dataObject.getBoDef().getPkAttr().getCode(), resultId);
			}
			LogPo logPo = LogUtils.create().request(getRequest())
					.type("data").bizKey(resultId).moduleCode(boDefPo.getCode())
					.op("add".equalsIgnoreCase(op) ? "create" : "update")
					.build();
			LogUtils.saveLog(logPo);
			// The row is read back by resultId after the save, so the event carries the stored
			// data; oldData stays null for a new row.
			if (boInstanceService.isUpdateLogOpenning()) {
				if (boDefPo.isMongodbStorage()) {
					dataObject = mongodbBoInstanceService.getDataObject(resultId, dataTemplateRequestVo.getBoCode(),
							boVersion);
				} else {
					dataObject = boInstanceService.getDataObject(saveType, resultId,
							dataTemplateRequestVo.getBoCode(), boVersion);
				}
				newData = dataObject.getData();
				BoDataLogHelper.publishEvent(boInstanceService, boDefRepository.getByDefId(formBo.getBoId()), op, oldData, newData);
			}
			result.addVariable("id", resultId);
			if (isDraft) {
				result.addVariable("diffData", diffData);
			}
			result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".saveFormDataVo"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DESIGN.getCode(),
					StateEnum.ERROR_FORM_DESIGN.getText(), e);
			return result;
		} finally {
			// uniqueAfter runs after both success and failure, but only when the form options were
			// built and a data object exists, since earlier failures leave them null.
			if (BeanUtils.isNotEmpty(formData) && BeanUtils.isNotEmpty(dataObject) && this.boDataUniqueValidationEnabled) {
				// 保存之后进行唯一标识验证
				JacksonValidateUtils.uniqueAfter(formData, dataObject.getData());
			}
			// Clears the BO data source set for table storage; on the MongoDB path nothing was
			// switched here.
			DbContextHolder.clearDataSource();
		}
		return result;
	}

	@ApiOperation(value = "上传解析excel文件", notes = "上传解析excel文件")
	@Override
	public APIResult<List<List<String>>> upload(
			@ApiParam(name = "file", value = "文件", required = true) @RequestParam(name = "file", required = true) MultipartFile file) {
		APIResult<List<List<String>>> result = new APIResult<>();
		InputStream is = null;
		List<List<String>> data = new ArrayList<>();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.FormDataTemplateProvider.upload()--->file.size={}",
						BeanUtils.isEmpty(file) ? 0 : file.getSize());
			}
			is = file.getInputStream();
			ImportParams params = new ImportParams();
			params.setNeedVerify(false);
			data = ExcelImportUtil.importExcel(is, List.class, params);
			result.setData(data);
			result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".upload"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.error("/form/data/template/upload", e);
				}
			}
		}

		return result;
	}

	@ApiOperation(value = "复制数据模板", notes = "复制数据模板,", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> copy(
			@ApiParam(name = "dataTemplatePo", value = "数据模板对象数据", required = true) @RequestBody(required = true) DataTemplatePo dataTemplatePo) {
		APIResult<Void> result = new APIResult<Void>();
		String message = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.copy()--->data=" + dataTemplatePo.toJsonString());
			}
			boolean isExists = dataTemplateRepository.isKeyExists(dataTemplatePo.getKey(), null);
			if (isExists) {
				throw new BaseException(StateEnum.ERROR_FORM_DATATPL_KEY_ALREADY_EXISTS.getCode(),
						String.format(StateEnum.ERROR_FORM_DATATPL_KEY_ALREADY_EXISTS.getText(), dataTemplatePo.getKey()),
						dataTemplatePo.getKey());
			} else {
				dataTemplate.copy(dataTemplatePo);
				message = I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".copy");
				result.addVariable("id", dataTemplatePo.getId());
			}
			result.setMessage(message);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_DATATPL.getCode(),
					StateEnum.ERROR_FORM_DATATPL.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "设置分类", notes = "设置分类")
	@Override
	public APIResult<Void> setCategory(
			@ApiParam(name = "typeId", value = "分类Id", required = true) @RequestParam(name = "typeId", required = true) String typeId,
			@ApiParam(name = "dataTemplateIds", value = "数据模板ids", required = true) @RequestParam(name = "dataTemplateIds", required = true) String[] dataTemplateIds) {

		APIResult<Void> result = new APIResult<Void>();
		try {
			dataTemplate.updateType(typeId, dataTemplateIds);
			result.setMessage(I18nUtil.getMessage(DataTemplateProvider.class.getName() + ".setCategory.success"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM.getCode(), StateEnum.ERROR_FORM.getText(), e);
		}

		return result;
	}
}
