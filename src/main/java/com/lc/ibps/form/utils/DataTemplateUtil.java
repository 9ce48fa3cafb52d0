/*
 * Static helpers behind data-template requests: they attach datasets to templates, build page
 * objects, load records by id with titles looked up through dialog templates, track export tasks,
 * write exported workbooks to the file service, parse list queries and tree roots, and append BO
 * data from dialog-button field mappings. Export tracking pairs a saved WAITING export record with
 * an id-to-time entry in a map from the collection manager, and addExportDataTasks counts WAITING
 * and RUNNING records on this host:port. The append path runs generateAppendBoDataSQL, then
 * mappingDataProcessing (mapping relations, expressions, placeholders), then generateBoDataSQL,
 * which saves the rows, writes audit logs and publishes change events.
 */
package com.lc.ibps.form.utils;

import cn.afterturn.easypoi.excel.entity.ExportParams;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.form.constants.DataTemplateExportStatus;
import com.lc.ibps.api.form.sql.model.TreeDisplayField;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.DataSqlVo;
import com.lc.ibps.base.bo.mongodb.MongodbBoInstanceService;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.service.impl.DefaultBoInstanceService;
import com.lc.ibps.base.core.engine.script.GroovyScriptEngine;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.id.SystemClock;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestParameter;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.common.log.persistence.entity.LogPo;
import com.lc.ibps.common.utils.LogUtils;
import com.lc.ibps.file.server.api.IUploadService;
import com.lc.ibps.form.data.domain.DataTemplateExportRecord;
import com.lc.ibps.form.data.helper.JacksonDataTemplateBuilder;
import com.lc.ibps.form.data.persistence.entity.DataTemplateExportRecordPo;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.persistence.entity.DatasetPo;
import com.lc.ibps.form.data.persistence.vo.ResponseDataTemplateVo;
import com.lc.ibps.form.data.repository.DataTemplateExportRecordRepository;
import com.lc.ibps.form.data.repository.DataTemplateRepository;
import com.lc.ibps.form.data.repository.DatasetRepository;
import com.lc.ibps.form.form.persistence.model.DialogButton;
import com.lc.ibps.form.form.persistence.model.DialogButtonMappingField;
import com.lc.ibps.form.helper.BoDataLogHelper;
import com.lc.ibps.form.helper.DataTemplateExportHelper;
import com.lc.ibps.form.mq.handler.BusinessDataSyncHandler;
import com.lc.ibps.form.mq.producer.RabbitDataSyncQueueProducer;
import com.lc.ibps.form.mq.utils.QueueUtil;
import com.lc.ibps.form.sql.filter.util.ConvertFilterUtils;
import com.lc.ibps.form.tx.service.BoInstanceMongoService;
import com.lc.ibps.form.tx.service.BoInstanceTxService;
import com.lc.ibps.form.validation.IExportDataConcurrentCollectionManager;
import com.lc.ibps.form.validation.configure.RedisExportDataConcurrentCollectionManagerConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据模版工具类
 *
 */
public class DataTemplateUtil {
	/**
	 * Used only by handleParams, for debug output of request parameters.
	 */
	private final static Logger logger = LoggerFactory.getLogger(DataTemplateUtil.class);

	/**
	 * 批量转化datasetPo
	 *
	 * @param dataTemplatePos
	 */
	public static void tranDataset(DatasetRepository datasetRepository, List<DataTemplatePo> dataTemplatePos) {
		// Duplicate dataset keys collapse in the set, so each key is requested from the repository
		// at most once.
		Set<String> datasetKeys = new HashSet<>();
		for (DataTemplatePo po : dataTemplatePos) {
			datasetKeys.add(po.getDatasetKey());
		}

		// An empty template list gives an empty set, so no query runs and no template is changed.
		if (BeanUtils.isEmpty(datasetKeys)) {// 不需要查询
			return;
		}

		// One batched lookup for all keys; the results are indexed by key below.
		List<DatasetPo> datasets = datasetRepository.trans(new ArrayList<String>(datasetKeys));

		Map<String, DatasetPo> map = new HashMap<>();
		for (DatasetPo datasetPo : datasets) {
			// If two returned datasets share a key, the later one replaces the earlier in the map.
			map.put(datasetPo.getKey(), datasetPo);
		}

		for (DataTemplatePo po : dataTemplatePos) {
			// A template whose dataset key found no match gets a null dataset.
			po.setDatasetPo(map.get(po.getDatasetKey()));
		}
	}

	/**
	 * 分页
	 */
	public static Page getQueryDataPage(int page, int pageSize, Map<String, Object> responseData) {
		// 列表分页设置
		boolean isNeedPage = MapUtil.getBoolean(responseData, "need_page", true);
		// need_page defaults to true when absent; returning null tells the caller to query without
		// paging.
		if (isNeedPage) {
			// The defaults 1 and 15 apply only where BeanUtils.isNotEmpty rejects the boxed value;
			// page 3 with size 20 gives a DefaultPage for page 3 of 20 rows.
			int pageInt = BeanUtils.isNotEmpty(page) ? page : 1;
			int pageSizeInt = BeanUtils.isNotEmpty(pageSize) ? pageSize : 15;
			return new DefaultPage(pageInt, pageSizeInt);
		} else {
			return null;
		}
	}

	/**
	 * 根据id获取所传输的业务数据
	 *
	 * @param queryFilterTo
	 * @param key
	 * @param id
	 * @param map
	 */
	public static void transferDataById(DataTemplateRepository dataTemplateRepository, QueryFilter queryFilterTo,
			APIRequest request, Map<String, Object> map, QueryFilter queryFilter, String key, String id,
			String dynamicParams) {
		// A blank key skips all lookups and reports result false with the key error message.
		if (StringUtil.isNotEmpty(key)) {
			// Only the template read runs between setForUpdate and removeForUpdate, so the flag is
			// cleared before the data queries below.
			dataTemplateRepository.setForUpdate();
			DataTemplatePo po = dataTemplateRepository.getByKey(key);
			dataTemplateRepository.removeForUpdate();

			// An unknown key reports result false with the empty-template message and no data.
			if (BeanUtils.isEmpty(po)) {
				map.put("result", false);
				map.put("msg", I18nUtil.getMessage("com.lc.ibps.form.provider.DataTemplateProvider.error.empty"));
			} else {
				// 清空模板的过滤条件
				po.getTplList().forEach(tpl -> tpl.setFilterConditions(""));

				// If the template holds a composeList entry, the template it binds replaces po, so
				// the response data and query below come from the bound template.
				po = DataTemplateUtil.getDataPoMap(dataTemplateRepository, po, key);

				// isAlldata defaults to false; both request values are copied into responseData
				// for the template query.
				Boolean isAlldata = RequestUtil.getBoolean(request, "isAlldata", false);
				String notInputCondition = RequestUtil.getString(request, "notInputCondition");

				Map<String, Object> responseData = JacksonDataTemplateBuilder.buildResponseData(po);
				responseData.put("isAlldata", isAlldata);
				responseData.put("notInputCondition", notInputCondition);
				List<?> list = null;
				// The id filter targets uniqueField, or getUnique when uniqueField is blank.
				String unique = po.getUniqueField();
				if (StringUtil.isBlank(unique)) {
					unique = po.getUnique();
				}
				// With a blank id no query runs, list stays null and data is returned as an empty
				// string.
				if (StringUtil.isNotBlank(id)) {
					// The caller's queryFilter gets an IN filter on the unique column with the
					// given id before it is wrapped in the VO.
					queryFilter.addFilterWithRealValue(unique, id, id, QueryOP.IN);
					responseData.put("dynamic_params", dynamicParams);

					ResponseDataTemplateVo vo = new ResponseDataTemplateVo(queryFilter, responseData);
					Map<String, Object> requestParams = new HashMap<>();
					Map<String, String> params = request.getParameterMap();
					// Only non-empty parameters whose name starts with "Q^" are forwarded as
					// request params; all other parameters are dropped.
					for (Entry<String, String> entry : params.entrySet()) {
						if (BeanUtils.isEmpty(entry.getValue())) {
							continue;
						}
						if (entry.getKey() != null) {
							if (entry.getKey().startsWith("Q^")) {
								requestParams.put(entry.getKey(), entry.getValue());
							}
						}
					}
					if (BeanUtils.isNotEmpty(requestParams)) {
						vo.setRequestParams(requestParams);
					}
					// The raw rows come back first; getDataList then adds dialog-based "#title#"
					// values to them in place.
					list = dataTemplateRepository.queryForList(vo);

					// 取json对象，如果多值dialog的list，则再查询dialog对象
					list = DataTemplateUtil.getDataList(dataTemplateRepository, queryFilterTo, list, request,
							responseData);
				}

				// The EQUAL filter is added to the caller's queryFilter after the query has run,
				// so it affects only the caller's later use of that filter, not this result.
				queryFilter.addFilterWithRealValue(unique, id, id, QueryOP.EQUAL);

				map.put("result", true);
				// An empty or null list is sent as an empty string rather than an empty array.
				map.put("data", BeanUtils.isEmpty(list) ? "" : list);
				map.put("title", JacksonDataTemplateBuilder.getDataTitle2(responseData));
				map.put("key", key);
				map.put("id", id);
			}
		} else {
			map.put("result", false);
			map.put("msg", I18nUtil.getMessage("com.lc.ibps.form.provider.DataTemplateProvider.error.key"));
		}
	}

	/**
	 * 组合列表处理
	 *
	 * @param po
	 * @param key
	 */
	public static DataTemplatePo getDataPoMap(DataTemplateRepository dataTemplateRepository, DataTemplatePo po,
			String key) {
		// The template is serialized to JSON and read back to inspect its "templates" list; a
		// missing list becomes empty and po comes back unchanged.
		String poDataTemp = JacksonDataTemplateBuilder.buildData(po);
		Map<String, Object> poJsonTemp = JacksonUtil.toMap(poDataTemp);
		List<Map<String, Object>> poArrTemp = (List<Map<String, Object>>) MapUtil.get(poJsonTemp, "templates",
				List.class, new ArrayList<>());
		Map<String, Object> jobTemp = null;
		String type = null;
		for (int i = 0; i < poArrTemp.size(); i++) {
			jobTemp = poArrTemp.get(i);
			type = MapUtil.getString(jobTemp, "template_type", "");
			// Every composeList entry replaces po with its bound template, so with several entries
			// the last one wins; the result is null if getByKey finds no template for the bound
			// key.
			if ("composeList".equals(type)) {
				Map<String, Object> poJsonTempAttrs = (Map<String, Object>) jobTemp.get("attrs");
				// Reassigning the parameter key is local; the caller's key is unchanged.
				key = (String) MapUtil.get(poJsonTempAttrs, "bind_template_key");
				po = dataTemplateRepository.getByKey(key);
			}
		}
		return po;
	}

	/**
	 * 创建数据模版导出任务
	 *
	 * @param collectionManager
	 * @param dataTemplateExportRecord
	 * @param request
	 * @return
	 */
	public static DataTemplateExportRecordPo createRecordExportTask(
			IExportDataConcurrentCollectionManager collectionManager,
			DataTemplateExportRecord dataTemplateExportRecord, APIRequest request) {
		// -----------------------------补充单据----------------------------------
		DataTemplateExportRecordPo exportRecordPo = new DataTemplateExportRecordPo();

		// response_data arrives as a JSON string, from which name and key are read; action is
		// taken from the raw parameters.
		Map<String, String> params = request.getParameterMap();
		Map<String, Object> responseData = JacksonUtil.toMap(params.get("response_data"));

		String name = MapUtil.getString(responseData, "name");
		String key = MapUtil.getString(responseData, "key");
		String action = params.get("action");

		// ext
		Map<String, Object> nameMap = new HashMap<>();
		nameMap.put("dataTplName", name);

		// instance_key
		StringBuilder stringBuilder = new StringBuilder();
		// The instance key "ip:port" ties the record to this server; addExportDataTasks builds the
		// same format to count per instance.
		stringBuilder.append(AppUtil.getApplicationClientIp()).append(":").append(AppUtil.getServerPort());

		// New records start as WAITING, so they count toward the limits checked by
		// addExportDataTasks at once.
		exportRecordPo.setStatus(DataTemplateExportStatus.WAITING.getValue());
		exportRecordPo.setAction(action);
		exportRecordPo.setExt(JacksonUtil.toJsonString(nameMap));
		exportRecordPo.setDataTemplateKey(key);
		exportRecordPo.setCreateTime(new Date());
		exportRecordPo.setInstanceKey(stringBuilder.toString());

		// putTaskKey runs after save and uses the record id as read after saving.
		dataTemplateExportRecord.save(exportRecordPo);
		putTaskKey(collectionManager, exportRecordPo.getId());
		return exportRecordPo;
	}

	/**
	 * redis 存储 key
	 *
	 * @param collectionManager
	 * @param id
	 */
	private static void putTaskKey(IExportDataConcurrentCollectionManager collectionManager, String id) {
		// Stores the record id mapped to the current SystemClock time, in the map the collection
		// manager returns for the configured key.
		Map<String, Long> map = collectionManager.getMap(RedisExportDataConcurrentCollectionManagerConfiguration.getRedissonKey());
		// 获取当前时间
		long currentTime = SystemClock.now();
		map.put(id, currentTime);
	}

	/**
	 * 删除 redis 存储 key
	 *
	 * @param collectionManager
	 * @param exportRecordPo
	 */
	public static void removeTaskKey(IExportDataConcurrentCollectionManager collectionManager, DataTemplateExportRecordPo exportRecordPo) {
		// A null or empty record removes nothing.
		if(BeanUtils.isNotEmpty(exportRecordPo)  ){
			Map<String, Long> map = collectionManager.getMap(RedisExportDataConcurrentCollectionManagerConfiguration.getRedissonKey());
			// The entry removed is keyed by createRedissonKey applied to the record id.
			map.remove(RedisExportDataConcurrentCollectionManagerConfiguration.createRedissonKey(exportRecordPo.getId()));
		}
	}


	/**
	 * 添加导出任务时判断是否满足任务列表队列大小
	 *
	 * @param dataTemplateExportRecordRepository
	 * @param globalLimit
	 * @param tplLimit
	 * @param exportType
	 * @param tplKey
	 * @return
	 */
	public static Boolean addExportDataTasks(DataTemplateExportRecordRepository dataTemplateExportRecordRepository, Integer globalLimit, Integer tplLimit,
			String exportType, String tplKey) {

		// With no page, every matching record is returned, so the list size below is the full
		// count.
		QueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.setPage(null);

		// instance_key
		String instanceKey = StringUtil.build(AppUtil.getApplicationClientIp(),":",AppUtil.getServerPort());
		// Restricts the count to records created by this host:port.
		queryFilter.addFilterWithRealValue("INSTANCE_KEY_", instanceKey, instanceKey, QueryOP.EQUAL);

		// datatemplate类型，那么只需要统计当前数据模板导出数量即可，如果是global那么统计该实例上总导出数量
		if ("datatemplate".equals(exportType)) {
			queryFilter.addFilterWithRealValue("DATA_TEMPLATE_KEY_", tplKey, tplKey, QueryOP.EQUAL);
		}

		// 待导出、正在导出
		DefaultFieldLogic fieldLogic = new DefaultFieldLogic(FieldRelation.AND);
		// Both status filters carry the OR relation, so the group matches records that are either
		// WAITING or RUNNING.
		fieldLogic.addFilterWithRealValue("STATUS_", "STATUS_W", DataTemplateExportStatus.WAITING.getValue(),
				DataTemplateExportStatus.WAITING.getValue(), QueryOP.EQUAL, FieldRelation.OR);
		fieldLogic.addFilterWithRealValue("STATUS_", "STATUS_R", DataTemplateExportStatus.RUNNING.getValue(),
				DataTemplateExportStatus.RUNNING.getValue(), QueryOP.EQUAL, FieldRelation.OR);
		queryFilter.addGroup(fieldLogic);

		// The count is taken by loading the matching records and using the list size.
		List<DataTemplateExportRecordPo> counts = dataTemplateExportRecordRepository.query(queryFilter);
		int currentCount = 0;
		if (BeanUtils.isNotEmpty(counts)) {
			currentCount = counts.size();
		}
		// The limits are inclusive: with globalLimit 5 and 5 active records on this instance the
		// result is true, so a sixth task is accepted.
		if ("global".equals(exportType)) {
			if (currentCount <= globalLimit) {
				return true;
			}
		} else if ("datatemplate".equals(exportType)) {
			// Dropping the template filter and querying again gives the instance-wide count; both
			// limits must hold, e.g. tplLimit 2 and globalLimit 10 with 2 for this template and 7
			// overall gives true, while 3 for this template gives false.
			queryFilter.removeFilter("DATA_TEMPLATE_KEY_");
			List<DataTemplateExportRecordPo>  tcounts = dataTemplateExportRecordRepository.query(queryFilter);
			int currentTCount = 0;
			if (BeanUtils.isNotEmpty(tcounts)) {
				currentTCount = tcounts.size();
			}
			if (currentCount <= tplLimit &&   currentTCount <= globalLimit) {
				return true;
			}

		}

		// Limits exceeded, or an exportType that is neither "global" nor "datatemplate", give
		// false.
		return false;
	}

	/**
	 * 将导出excel内容放入文件管理系统
	 *
	 * @param request
	 * @param resultMap
	 * @return
	 */
	public static AttachmentPo exportSync(APIRequest request, Map<String, Object> resultMap) throws Exception {
		ByteArrayOutputStream bos = null;

		try {
			// resultMap must supply "params" as ExportParams, "entityList", "mapList" and
			// "fileName".
			Workbook workbook = DataTemplateExportHelper.exportExcel(
					(ExportParams) resultMap.get("params"), (List) resultMap.get("entityList"),
					(Collection<?>) resultMap.get("mapList"));

			String rootRealPath = AppFileUtil
					.getRealPath(StringUtil.build("/", AppFileUtil.TEMP_PATH));

			// 生成excel
			String fileName = StringUtil.build("dataTemplate_", resultMap.get("fileName"),
					workbook instanceof HSSFWorkbook ? ".xls" : ".xlsx");
			// The file lands in the temp folder as "dataTemplate_" plus fileName, with .xls for an
			// HSSF workbook and .xlsx otherwise.
			String realFilePath = StringUtil.build(rootRealPath, File.separator, fileName);
			bos = new ByteArrayOutputStream();
			// The workbook is written to memory first, then the bytes are written to the file
			// created on disk.
			workbook.write(bos);
			FileUtil.createFile(rootRealPath, fileName);
			FileUtil.writeByte(realFilePath, bos.toByteArray());

			// 上传到文件系统
			File xlsFile = new File(StringUtil.build(rootRealPath, File.separator, fileName));
			IUploadService uploadService = AppUtil.getBean(IUploadService.class);
			// The disk file is wrapped as a multipart file under the field name "file" for the
			// upload service.
			MultipartFile file = AppFileUtil.getMockMultipartFile("file", xlsFile);
			APIResult<AttachmentPo> result = uploadService.uploadFile(file);
			// On a failed upload the temp file is deleted and the service's state and cause are
			// thrown.
			if (!result.isSuccess()) {
				// 删除导出的excel
				FileUtil.deleteDir(xlsFile);
				throw new NotRequiredI18nException(result.getState(), result.getCause());
			}

			// 删除导出excel
			FileUtil.deleteDir(xlsFile);

			// The attachment describes the uploaded copy; the local file has already been deleted.
			return result.getData();
		} finally {
			// Closing the in-memory stream; an IOException here is ignored.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * 解析request参数，获取当前数据模板列表查询参数和需要进行级联处理的参数
	 *
	 * @param method
	 * @param request
	 * @param queryFilter
	 * @param type
	 */
	public static Boolean handleParams(String method, APIRequest request, QueryFilter queryFilter, String type) {
		// 获取参数
		List<APIRequestParameter> parameters = request.getParameters();
		// hasType records whether the request supplied its own type, which then replaces the
		// default type argument.
		boolean hasType = false;
		boolean cascade = false;
		if (BeanUtils.isNotEmpty(parameters)) {
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.form.provider.DataTemplateProvider.{}()--->params={}", method,
						parameters.toString());
			}
			for (APIRequestParameter apiRequestParameter : parameters) {
				String key = apiRequestParameter.getKey();
				String value = apiRequestParameter.getValue();

				// 手动处理
				if ("key".equals(key)) {
					// Request parameter names map to the columns key_, type_ and name_; other
					// names add no filter.
					queryFilter.addFilterWithRealValue("key_", value, value, QueryOP.EQUAL);
				} else if ("type".equals(key)) {
					hasType = true;
					queryFilter.addFilterWithRealValue("type_", value, value, QueryOP.EQUAL);
				} else if ("queryName".equals(key)) {
					// queryName becomes a LIKE match, e.g. "abc" is filtered as "%abc%".
					queryFilter.addFilterWithRealValue("name_", StringUtil.build("%", value, "%"), value, QueryOP.LIKE);
				} else if ("cascade".equals(key)) {
					// Boolean.valueOf gives true only for "true" in any case; any other value,
					// including null, gives false.
					cascade = Boolean.valueOf(value);
				}
			}
			// The default type filter is added only when the request has parameters; with none, no
			// type filter is set at all.
			if (!hasType) {
				queryFilter.addFilterWithRealValue("type_", type, type, QueryOP.EQUAL);
			}
		}
		// The filters go into the caller's queryFilter; only the cascade flag is returned.
		return cascade;
	}

	/**
	 * 判断是否需要进行主键转名称处理，转换成脚本树，还是普通树
	 *
	 * @param data
	 */
	public static TreeDisplayField getTreeDisplayField(Map<String, Object> data) {
		// An empty display_columns (single-table tree) or a list (related tree) gives null; any
		// other value is read as a map of tree settings.
		Object displayColumns = data.get("display_columns");
		TreeDisplayField result = new TreeDisplayField();
		// 为空单表树
		if (BeanUtils.isEmpty(displayColumns)) {
			return null;
		}
		// 为list，关联树
		if (displayColumns instanceof List) {
			return null;
		}
		// 否则为对象，进行主键转换
		else {
			// The map supplies the id, parent id and name keys, the script flag and the root pid
			// and label.
			Map<String, Object> column = (Map<String, Object>) displayColumns;
			result.setIdKey(MapUtil.getString(column, "id_key"));
			result.setPidKey(MapUtil.getString(column, "pid_key"));
			result.setNameKey(MapUtil.getString(column, "name_key"));
			result.setScript(MapUtil.getBoolean(column, "is_script"));
			result.setRootPid(MapUtil.getString(column, "root_pid"));
			result.setRootLabel(MapUtil.getString(column, "root_label"));
			return result;
		}
	}

	/**
	 * 树设置根节点
	 *
	 * @param displayField
	 * @param queryFilter
	 * @param map
	 */
	public static Map<String, Object> setRootPid(TreeDisplayField displayField, QueryFilter queryFilter,
			Map<String, Object> map) {
		String rootPId = "";
		String rootLabel = "";
		// Without display settings the root pid and label are both empty strings.
		if (BeanUtils.isEmpty(displayField)) {
			map.put("rootPId", rootPId);
			map.put("rootLabel", rootLabel);
			return map;
		}
		// A non-empty root pid without the script flag is returned as configured.
		rootPId = displayField.getRootPid();
		rootLabel = displayField.getRootLabel();
		// A configured root pid that is not a script is used as it is.
		if (BeanUtils.isNotEmpty(rootPId) && !displayField.isScript()) {
			map.put("rootPId", rootPId);
			map.put("rootLabel", rootLabel);
			return map;
		}
		// When the flag is set, rootPid holds Groovy script text and is replaced by the script's
		// result; otherwise an empty rootPid is returned unchanged.
		boolean isScript = displayField.isScript();
		// 脚本时执行脚本获取根节点
		if (isScript) {
			GroovyScriptEngine groovyScriptEngine = AppUtil.getBean(GroovyScriptEngine.class);
			// The script runs with null parameters and its result is converted with toString.
			rootPId = groovyScriptEngine.executeObject(rootPId, null).toString();
		}
		map.put("rootPId", rootPId);
		map.put("rootLabel", rootLabel);
		return map;
	}

	/**
	 * 关联列表获取主数据
	 *
	 * @param dataTemplateRepository
	 * @param queryFilterTo
	 * @param list
	 * @param request
	 * @param responseData
	 * @return
	 */
	private static List<?> getDataList(DataTemplateRepository dataTemplateRepository, QueryFilter queryFilterTo,
			List<?> list, APIRequest request, Map<String, Object> responseData) {
		// Without display_columns the rows come back untouched.
		Object displayColumns = responseData.get("display_columns");
		if (BeanUtils.isEmpty(displayColumns)) {
			return list;
		}

		// display_columns is normalized to a list of maps: a map becomes one entry, a list is used
		// as is, a JSON-object string is parsed into one map, and anything else yields no entries.
		List<Map> jobDisplayColumns = new ArrayList<>();
		if (displayColumns instanceof Map) {
			jobDisplayColumns.add((Map) displayColumns);
		} else if (displayColumns instanceof List) {
			jobDisplayColumns = (List<Map>) displayColumns;
		} else if (displayColumns instanceof String) {
			if (JacksonUtil.isJsonObject(displayColumns.toString())) {
				jobDisplayColumns.add(JacksonUtil.toMap(displayColumns.toString()));
			}
		} else {
			if (displayColumns instanceof String) {
				if (JacksonUtil.isJsonObject(displayColumns.toString())) {
					jobDisplayColumns = JacksonUtil.getDTOList(displayColumns.toString(), Map.class);
				}
			}
		}

		Map<String, Object> jobAttrs = null;
		for (int i = 0; i < jobDisplayColumns.size(); i++) {
			jobAttrs = jobDisplayColumns.get(i);
			// field_options holds "dialog", the key of another data template, and "store_mode".
			Map<String, Object> json = (Map<String, Object>) jobAttrs.get("field_options");
			String dialog = MapUtil.getString(json, "dialog");
			// Lookups run only when both dialog and store_mode are set and the store mode is not
			// "json".
			String store = MapUtil.getString(json, "store_mode");
			String titleId = null;
			// 两部分才请求
			if (StringUtil.isNotEmpty(dialog) && StringUtil.isNotEmpty(store) && !"json".equals(store)) {
				// The rows are handled as maps, and each row is changed in place.
				List<Map<String, Object>> rows = (List<Map<String, Object>>) list;
				for (int j = 0; j < rows.size(); j++) {
					Map<String, Object> row = rows.get(j);
					// titleData is the main template's title field and titleId is this row's value
					// in it.
					String titleData = JacksonDataTemplateBuilder.getDataTitle(responseData);
					titleId = MapUtil.getString(row, titleData);
					// The dialog template is loaded and its response data built again for every
					// row.
					DataTemplatePo poDataTo = dataTemplateRepository.getByKey(dialog);
					Map<String, Object> responseDataTo = JacksonDataTemplateBuilder.buildResponseData(poDataTo);
					String unique = poDataTo.getUniqueField();
					if (StringUtil.isBlank(unique)) {
						unique = poDataTo.getUnique();
					}
					// The previous row's filter on the unique column is removed first, so each
					// query matches only this row's titleId; queryFilterTo keeps the last row's
					// filter afterwards.
					queryFilterTo.removeFilter(unique);
					queryFilterTo.addFilterWithRealValue(unique, titleId, titleId, QueryOP.EQUAL);
					List<?> listTo = dataTemplateRepository
							.queryForList(new ResponseDataTemplateVo(queryFilterTo, responseDataTo));
					String title = JacksonDataTemplateBuilder.getDataTitle(responseDataTo);
					List<Map> jsonToName = JacksonUtil.getDTOList(JacksonUtil.toJsonString(listTo));

					// The first dialog record supplies the name, read from the dialog template's
					// title field.
					Map<String, Object> jsonName = jsonToName.get(0);
					String name = MapUtil.getString(jsonName, title);
					Map<String, Object> titleValues = new HashMap<>();
					// "#title#" is set only when the row has the title field, and is added through
					// putAll after the loop, so the key set is not changed while it is iterated.
					Iterator<String> iterator = row.keySet().iterator();
					while (iterator.hasNext()) {
						String rowKey = iterator.next();
						if (rowKey.equals(titleData)) {
							titleValues.put("#title#", name);
						}
					}
					row.putAll(titleValues);
				}
			}
		}
		// The same list is returned, with its rows modified in place.
		return list;
	}

	/**
	 * 根据根据字段映射数据sql生成
	 *
	 * @param result
	 * @param data
	 * @param params
	 *            其他动态参数，包括脚本、平台变量、以及参数变量
	 */
	public static void generateAppendBoDataSQL(APIResult<Void> result, List<Map<String, String>> data,
			Map<String, Object> params, HttpServletRequest httpRequest, BoDefRepository boDefRepository, BoInstanceTxService boInstanceTxService,
			DefaultBoInstanceService boInstanceService, BoInstanceMongoService boInstanceMongoService, DialogButton appendButton,
			MongodbBoInstanceService mongodbBoInstanceService, RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer,
			BusinessDataSyncHandler businessDataSyncHandler) {
		if (BeanUtils.isEmpty(appendButton)) {
		}

		// 获取bo定义信息
		String boId = appendButton.getBoId();
		// boId is tried as a BO definition id first and then as a code; if neither finds a
		// definition, ERROR_FORM_BO_NOT_EXIST is thrown.
		BoDefPo boDef = boDefRepository.get(boId);
		// 根据编码查看
		if (BeanUtils.isEmpty(boDef)) {
			boDef = boDefRepository.getByCode(boId);
			if (BeanUtils.isEmpty(boDef)) {
				throw new BaseException(StateEnum.ERROR_FORM_BO_NOT_EXIST.getCode(),
						String.format(StateEnum.ERROR_FORM_BO_NOT_EXIST.getText(), boId));
			}
		}

		// 映射数据处理，获取需要插入的数据
		String mappingData = DataTemplateUtil.mappingDataProcessing(appendButton, data, params);
		// mappingDataProcessing returns null for empty input data, which ends here with the
		// mapping-data-not-empty error.
		if (StringUtil.isBlank(mappingData)) {
			throw new BaseException(
					StateEnum.ERROR_FORM_DATATPL_DIALOG_BUTTON_APPEND_MAPPING_DATA_NOT_EMPTY.getCode(), StateEnum.ERROR_FORM_DATATPL_DIALOG_BUTTON_APPEND_MAPPING_DATA_NOT_EMPTY.getText());
		}

		// 生成sql并审计日志
		DataTemplateUtil.generateBoDataSQL(mappingData, boDef, result, httpRequest, boInstanceTxService, boInstanceService, boInstanceMongoService, mongodbBoInstanceService, rabbitDataSyncQueueProducer, businessDataSyncHandler);
	}

	/**
	 * bo数据生成并审计日志
	 *
	 * @param data
	 * @param boDefPo
	 * @param result
	 */
	public static void generateBoDataSQL(String data, BoDefPo boDefPo, APIResult<Void> result, HttpServletRequest httpRequest,
			 BoInstanceTxService boInstanceTxService, DefaultBoInstanceService boInstanceService, BoInstanceMongoService boInstanceMongoService,
			 MongodbBoInstanceService mongodbBoInstanceService, RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer, BusinessDataSyncHandler businessDataSyncHandler) {
		try {
			// The BO definition decides whether the save goes to MongoDB models or to generated
			// SQL.
			boolean mongodbStorage = boDefPo.isMongodbStorage();
			// Nested pairs: first holds (amount, data source name); second holds the (id,
			// operation) list and (BO code, DataSqlVo with models and SQL).
			Pair<Pair<Integer, String>, Pair<List<Pair<String, String>>, Pair<String, DataSqlVo>>> pair = null;
			if (mongodbStorage) {
				pair = boInstanceMongoService.createSaveUploadDataByBo(boDefPo, data);
			} else {
				pair = boInstanceTxService.createSaveUploadDataSqlByBo(boDefPo, data);
			}

			// 生成sql
			Pair<Integer, String> amountAndSource = pair.getFirst();
			Pair<List<Pair<String, String>>, Pair<String, DataSqlVo>> pairsAndSql = pair.getSecond();
			List<Pair<String, String>> pairs = pairsAndSql.getFirst();
			Pair<String, DataSqlVo> boCodeAndSql = pairsAndSql.getSecond();
			String boCode = boCodeAndSql.getFirst();
			DataSqlVo dataSqlVo = boCodeAndSql.getSecond();
			List<DataObjectModel> models = dataSqlVo.getModels();
			Map<String, List<Object[]>> sqls = dataSqlVo.getSqls();

			// 切换数据源
			DbContextHolder.setDataSource(amountAndSource.getSecond(), null);

			// The data source has already been switched to the one named in the pair, so the reads
			// and saves below use it; oldDataMap holds the pre-save data of each id when the
			// update log is on.
			Map<String, String> oldDataMap = new HashMap<>();// 主表

			// 若记录变更日志, 则执行更新前校验
			if (boInstanceService.isUpdateLogOpenning()) {
				// Ids with no stored data get no entry, so their old data is null when the change
				// event is published.
				for (Pair<String, String> p : pairs) {
					String id = p.getFirst();
					DataObjectModel dataObject;
					if (mongodbStorage) {
						dataObject = mongodbBoInstanceService.getDataObject(id, boCode, boDefPo.getVersion());
					} else {
						dataObject = boInstanceService.getDataObject("table", id, boCode, boDefPo.getVersion());
					}
					if (BeanUtils.isNotEmpty(dataObject)) {
						oldDataMap.put(id, dataObject.getData());
					}
				}
			}

			// The Mongo save reports failure as a returned exception, which is rethrown; on
			// success each saved model is pushed to the sync queue.
			if (mongodbStorage) {
				Exception e = mongodbBoInstanceService.saveUpload(models);
				if (BeanUtils.isNotEmpty(e)) {
					throw e;
				}

				for (int i = 0; i < models.size(); i++) {
					DataObjectModel dataObjectModel = models.get(i);
					QueueUtil.pushToMqRelative(rabbitDataSyncQueueProducer, businessDataSyncHandler, boDefPo, dataObjectModel);
				}
			} else {
				// The SQL path runs the generated statements together with the models.
				boInstanceService.executeUpload(models, sqls);
			}

			// 生成审计日志
			for (Pair<String, String> p : pairs) {
				// One audit log per saved id, with op "create" for "add" and "update" for any
				// other operation.
				LogPo logPo = LogUtils.create().bizKey(p.getFirst()).type("data").request(httpRequest)
						.op("add".equals(p.getSecond()) ? "create" : "update")
						.moduleCode(boCode).build();
				LogUtils.saveLog(logPo);
			}
			// 若记录变更日志, 则执行更新后校验
			if (boInstanceService.isUpdateLogOpenning()) {
				// A second read after saving pairs each id's old data with its new data for the
				// change event.
				for (Pair<String, String> p : pairs) {
					String id = p.getFirst();
					DataObjectModel dataObject;
					if (mongodbStorage) {
						dataObject = mongodbBoInstanceService.getDataObject(id, boDefPo.getCode(), boDefPo.getVersion());
					} else {
						dataObject = boInstanceService.getDataObject("table", id, boDefPo.getCode(), boDefPo.getVersion());
					}
					String oldData = oldDataMap.get(id);
					String newData = dataObject.getData();
					BoDataLogHelper.publishEvent(boInstanceService, boDefPo, p.getSecond(), oldData, newData);
				}
			}
			// The amount from the first pair is exposed to the caller as the "amount" variable.
			result.addVariable("amount", amountAndSource.getFirst());
		} catch (Exception e) {
			// Any failure, including the rethrown Mongo exception, is wrapped in a BaseException.
			throw new BaseException(e);
		}
	}

	/**
	 * 映射字段数据处理
	 *
	 * @param appendButton
	 * @param data
	 *            映射后的相关数据
	 * @param params
	 *            其他动态参数，包括脚本、平台变量、以及参数变量
	 * @return
	 */
	private static String mappingDataProcessing(DialogButton appendButton, List<Map<String, String>> data,
			Map<String, Object> params) {
		// Empty input yields null, which the caller rejects.
		if (BeanUtils.isEmpty(data)) {
			return null;
		}

		// 根据字段进行映射处理
		Map<String, DialogButtonMappingField> mappingFieldMap = mappingRelationProcessing(appendButton);
		// 表达式处理
		Map<String, DialogButtonMappingField> mappingExprFieldMap = mappingExprProcessing(appendButton);

		// 新组装对象
		List<Map<String, String>> mappingData = new ArrayList<>();
		// Each input row keeps only keys matching a mapping field's mapKey, stored under that
		// field's code; e.g. {"name":"A"} with mapKey "name" and code "user_name" becomes
		// {"user_name":"A"}; expression fields are then added.
		for (Map<String, String> map : data) {
			Map<String, String> parameterMap = new HashMap<>();
			for (Entry<String, String> parameter : map.entrySet()) {
				String pkey = parameter.getKey();
				String pvalue = parameter.getValue();
				// 根据业务映射字段进行映射匹配
				if (mappingFieldMap.containsKey(pkey)) {
					DialogButtonMappingField buttonMappingField = mappingFieldMap.get(pkey);
					String key = buttonMappingField.getCode();
					parameterMap.put(key, pvalue);
				}
			}

			// 表达式匹配，处理系统变量、表达式变量等信息
			for (Entry<String, DialogButtonMappingField> exprFieldMap : mappingExprFieldMap.entrySet()) {
				String key = exprFieldMap.getKey();
				DialogButtonMappingField buttonMappingField = exprFieldMap.getValue();
				// Expression values are written after the field values, so they replace a field
				// value with the same code; "sys" types go to handleSystemVariable, others through
				// formatParams.
				String type = buttonMappingField.getMapType();
				String expr = buttonMappingField.getExpr();
				// sys类型
				if ("sys".equalsIgnoreCase(type)) {
					parameterMap.put(key, ConvertFilterUtils.handleSystemVariable(expr).toString());
				}
				// 非sys的
				else {
					parameterMap.put(key, formatParams(expr, params));
				}
			}

			// A row with no mapped keys and no expression fields is dropped.
			if (BeanUtils.isNotEmpty(parameterMap)) {
				mappingData.add(parameterMap);
			}
		}

		// The rows are returned as a JSON array string, the form the save services parse.
		return JacksonUtil.toJsonString(mappingData);
	}

	/**
	 * 表达式匹配
	 *
	 * @param contentStr
	 * @param params
	 * @return
	 */
	private static String formatParams(String contentStr, Map<String, Object> params) {
		// Blank text is returned unchanged without any replacement.
		if (StringUtil.isBlank(contentStr)) {
			return contentStr;
		}

		// Placeholders have the form {{type:name}}, matched lazily so each pair of braces is taken
		// separately; the found variables are the keys iterated below.
		String result = contentStr;

		// 全量表达式匹配
		String patternVariableAll = "\\{\\{(.*?)\\}\\}";
		// 能匹配到的所有值
		Map<String, String> allMap = StringFormater.transferKeyAndToReplace(contentStr, patternVariableAll);
		// 匹配后替换
		if (BeanUtils.isNotEmpty(allMap)) {
			// 替换值的map
			Map<String, String> valueMap = new HashMap<>();
			// 设置默认的系统变量
			valueMap.put("sys:currentUserId", ContextUtil.getCurrentUserId());
			// The sys:* values are filled in up front, so "sys" placeholders take these values and
			// are skipped in the switch; dates use yyyy-MM-dd and yyyy-MM-dd HH:mm:ss.
			valueMap.put("sys:currentAccount", ContextUtil.getCurrentUserAccount());
			valueMap.put("sys:currentUserName", ContextUtil.getCurrentUserFullName());
			valueMap.put("sys:currentOrgId", ContextUtil.getCurrentOrgId());
			valueMap.put("sys:currentOrgName", ContextUtil.getCurrentOrgName());
			valueMap.put("sys:currentOrgName", ContextUtil.getCurrentOrgName());
			valueMap.put("sys:currentDate", DateUtil.getCurrentTime("yyyy-MM-dd"));
			valueMap.put("sys:currentDateTime", DateUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
			for (Entry<String, String> entry : allMap.entrySet()) {
				String variable = entry.getKey();
				// Only the first two colon-separated parts are used, e.g. {{params:a:b}} reads
				// parameter "a".
				String[] variableArray = variable.split(":");
				String type = variableArray[0];
				String key = variableArray[1];
				// 系统变量不特别处理
				Object value = null;
				switch (type) {
				// A "params" placeholder with an empty params map raises
				// ERROR_CUSTOM_PARAMS_EMPTY_SET_REQUEST; a missing key becomes an empty string.
				case "params":
					// 如果参数为空抛异常, 提示需要传递参数request
					if (BeanUtils.isEmpty(params)) {
						throw new BaseException(StateEnum.ERROR_CUSTOM_PARAMS_EMPTY_SET_REQUEST.getCode(), StateEnum.ERROR_CUSTOM_PARAMS_EMPTY_SET_REQUEST.getText());
					}
					// 参数变量
					value = params.get(key);

					break;
				// "props" reads an environment property by name.
				case "props":
					// 属性
					value = EnvUtil.getProperty(key);

					break;
				// "groovy" runs the name part as a script, with params as its variables.
				case "groovy":
					// 脚本
					GroovyScriptEngine groovyScriptEngine = EnvUtil.getBean(GroovyScriptEngine.class);
					value = groovyScriptEngine.executeObject(key, params);

					break;
				// continue skips storing a value, leaving the prefilled sys entry in place.
				case "sys":
					// 系统变量
					continue;
				// An unknown type leaves value null, so the placeholder becomes an empty string.
				default:
					break;
				}
				// Null or empty values become "", so no placeholder is left as null.
				if (BeanUtils.isEmpty(value)) {
					value = "";
				}
				valueMap.put(variable, value.toString());
			}
			// All placeholders are replaced at once from valueMap.
			result = StringFormater.replaceByMap(contentStr, valueMap, patternVariableAll);
		}
		return result;
	}

	/**
	 * 映射字段的key和name存在才能进行匹配
	 *
	 * @param appendButton
	 * @return map key:相关对象映射字段的key，value:DialogButtonMappingField对象
	 */
	private static Map<String, DialogButtonMappingField> mappingRelationProcessing(DialogButton appendButton) {
		Map<String, DialogButtonMappingField> mappingFieldMap = new HashMap<>();

		// Fields missing a mapKey or mapName are dropped before the list is keyed by mapKey; with
		// duplicate mapKeys the later field wins.
		List<DialogButtonMappingField> mappingFields = BeanUtils
				.copy(appendButton.getMappingFields());
		// 过滤信息
		DataTemplateUtil.filterMappingFields(mappingFields);

		for (DialogButtonMappingField mappingField : mappingFields) {
			mappingFieldMap.put(mappingField.getMapKey(), mappingField);
		}
		return mappingFieldMap;
	}

	/**
	 * 映射字段的type不是field、并且expr存在才能进行匹配
	 *
	 * @param appendButton
	 * @return map key:映射字段的code，value:DialogButtonMappingField对象
	 */
	private static Map<String, DialogButtonMappingField> mappingExprProcessing(DialogButton appendButton) {
		// Keyed by code; only fields whose type is not "field" and that have an expression remain.
		Map<String, DialogButtonMappingField> mappingFieldMap = new HashMap<>();

		List<DialogButtonMappingField> mappingFields = BeanUtils
				.copy(appendButton.getMappingFields());
		// 过滤信息
		DataTemplateUtil.filterMappingExprFields(mappingFields);

		for (DialogButtonMappingField mappingField : mappingFields) {
			mappingFieldMap.put(mappingField.getCode(), mappingField);
		}
		return mappingFieldMap;
	}

	/**
	 * 过滤不合法的对象信息
	 *
	 * @param mappingFields
	 */
	private static void filterMappingFields(List<DialogButtonMappingField> mappingFields) {
		// Invalid fields are collected first and removed after the loop, so the list is not
		// changed during iteration.
		List<DialogButtonMappingField> removeFields = new ArrayList<>();
		for (DialogButtonMappingField mappingField : mappingFields) {
			if (StringUtil.isBlank(mappingField.getMapKey()) || StringUtil.isBlank(mappingField.getMapName())) {
				removeFields.add(mappingField);
				continue;
			}
		}
		mappingFields.removeAll(removeFields);
	}

	/**
	 * 过滤不合法的对象信息
	 *
	 * @param mappingFields
	 */
	private static void filterMappingExprFields(List<DialogButtonMappingField> mappingFields) {
		List<DialogButtonMappingField> removeFields = new ArrayList<>();
		for (DialogButtonMappingField mappingField : mappingFields) {
			// The "field" type check ignores case, as does the "sys" check in
			// mappingDataProcessing.
			if ("field".equalsIgnoreCase(mappingField.getMapType())) {
				removeFields.add(mappingField);
				continue;
			}
			if (StringUtil.isBlank(mappingField.getExpr())) {
				removeFields.add(mappingField);
				continue;
			}
		}
		mappingFields.removeAll(removeFields);
	}
}
