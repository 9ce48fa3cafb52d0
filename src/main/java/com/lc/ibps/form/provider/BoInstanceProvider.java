/*
 * Exposes business-object instance operations as a service: building data objects from a
 * definition code and version, saving, merging, reading and removing them, and reading or writing
 * models inside a data object. Each operation wraps one call into the repository or an instance
 * service in an APIResult. Any exception becomes an error result carrying the ERROR_FORM_BO code
 * and text, so callers check the result instead of catching. Saving is the only operation with
 * extra steps: a uniqueness check around the save, a choice between MongoDB and relational storage
 * based on the definition, update-log snapshots before and after, and, for MongoDB only, a
 * hand-off to the data-sync queue through QueueUtil.
 */
package com.lc.ibps.form.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.mongodb.MongodbBoInstanceService;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;
import com.lc.ibps.base.bo.service.impl.DefaultBoInstanceService;
import com.lc.ibps.base.bo.validator.utils.JacksonValidateUtils;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.helper.BoDataLogHelper;
import com.lc.ibps.form.mq.handler.BusinessDataSyncHandler;
import com.lc.ibps.form.mq.producer.RabbitDataSyncQueueProducer;
import com.lc.ibps.form.mq.utils.QueueUtil;
import com.lc.ibps.form.vo.DataObjectVo2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 业务数据的控制器
 */
@Api(tags = "业务对象实例", value = "业务对象实例")
@Service
public class BoInstanceProvider extends GenericProvider implements IBoInstanceService {
	/**
	 * This defaults to true when the property is absent; when true, save wraps each call between
	 * uniqueBefore and uniqueAfter.
	 */
	@Value("${com.lc.ibps.bo.data.unique-validation.enabled:true}")
	private Boolean boDataUniqueValidationEnabled;
	/**
	 * Handles relational-storage saves, the update-log switch, reads and removal; it is also
	 * passed to BoDataLogHelper when the log event is published.
	 */
	private DefaultBoInstanceService boInstanceService;
	private BoInstanceRepository boInstanceRepository;
	/**
	 * Used instead of the relational service whenever the definition is flagged for MongoDB
	 * storage.
	 */
	private MongodbBoInstanceService mongodbBoInstanceService;

	/**
	 * Passed to QueueUtil together with businessDataSyncHandler after a MongoDB save; the
	 * relational path uses neither.
	 */
	private RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer;
	private BusinessDataSyncHandler businessDataSyncHandler;
	/**
	 * Only the saveMode-based getDataObject reads definitions through this repository, to decide
	 * which storage backend to use.
	 */
	private BoDefRepository boDefRepository;

	@Autowired
	public void setBoInstanceService(DefaultBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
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

	@Autowired
	public void setBoDefRepository(BoDefRepository boDefRepository) {
		this.boDefRepository = boDefRepository;
	}

	/**
	 * 根据业务对象编码和版本得到数据对象
	 * 
	 * @param boCode
	 *            业务对象定义编码
	 * @param boVersion
	 *            业务对象定义版本
	 * @return 数据对象
	 */
	@ApiOperation(value = "根据业务对象编码版本创建数据对象", notes = "根据业务对象编码版本创建数据对象")
	@Override
	public APIResult<DataObjectModel> createDataObject(@ApiParam(name = "boCode",value = "业务对象定义编码",required=true)@RequestParam(name = "boCode",required = true)String boCode,
			@ApiParam(name = "boVersion",value = "业务对象定义版本",required=true)@RequestParam(name = "boVersion",required = true)Integer boVersion) {
		APIResult<DataObjectModel> result = new APIResult<>();
		try {
			// Asks the repository for a data object for this definition; if anything throws, data
			// stays unset and the result carries the error state instead.
			DataObjectModel dataObject = boInstanceRepository.getDataObjectModelByCode(boCode, boVersion);
			result.setData(dataObject);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	/**
	 * 根据业务对象编码版本及数据创建数据对象
	 * 
	 * @param dataObjectVo
	 *            dataObjectVo
	 * @return 数据对象
	 */
	@ApiOperation(value = "根据业务对象编码版本及数据创建数据对象", notes = "根据业务对象编码版本及数据创建数据对象")
	@Override
	public APIResult<DataObjectModel> createDataObject(@ApiParam(name = "dataObjectVo",value = "数据对象参数对象",required=true)@RequestBody(required = true)DataObjectVo dataObjectVo) {
		APIResult<DataObjectModel> result = new APIResult<>();
		try {
			// Works like the code/version overload, but also passes the request's data to the
			// repository.
			DataObjectModel dataObject = boInstanceRepository.getDataObjectModelByCode(dataObjectVo.getCode(),
					dataObjectVo.getVersion(), dataObjectVo.getData());
			result.setData(dataObject);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	/**
	 * 保存数据对象。
	 * 
	 * @param dataObject
	 *            数据对象
	 */
	@ApiOperation(value = "保存数据对象", notes = "保存数据对象", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<BoResultVo> save(@ApiParam(name = "dataObject",value = "数据对象",required=true)@RequestBody(required = true)DataObjectModel dataObject) {

		APIResult<BoResultVo> result = new APIResult<>();
		// Declared outside the try so the finally block can pass the same options to uniqueAfter
		// even when the save fails.
		String formOptions = null;
		try {
			formOptions = dataObject.getFormOptions();

			// The counterpart uniqueAfter sits in the finally block, so it runs on success and on
			// failure alike, even when uniqueBefore itself throws.
			if (boDataUniqueValidationEnabled) {
				JacksonValidateUtils.uniqueBefore(formOptions, dataObject.getData());
			}

			BoDefPo boDefPo = dataObject.getBoDef();
			// The definition's storage flag selects the backend for the old snapshot, the save and
			// the new snapshot together, so the snapshots are read from the same store the data is
			// written to.
			boolean mongodbStorage = boDefPo.isMongodbStorage();

			String oldData = null;
			// The previous data must be captured before saving, because the save replaces it; if
			// the lookup returns an empty object, oldData stays null.
			if (boInstanceService.isUpdateLogOpenning()) {
				DataObjectModel oldDataObject = null;
				if (mongodbStorage) {
					oldDataObject = mongodbBoInstanceService.getDataObject(dataObject.getId(), boDefPo.getCode(), boDefPo.getVersion());
				} else {
					oldDataObject = boInstanceService.getDataObject(dataObject.getSaveMode(), dataObject.getId(),
							dataObject.getBoDef().getCode(), dataObject.getBoDef().getVersion());
				}
				oldData = BeanUtils.isEmpty(oldDataObject) ? null : oldDataObject.getData();
			}

			BoResultVo resultVo = null;
			if (mongodbStorage) {
				resultVo = mongodbBoInstanceService.save(dataObject);
				// The MongoDB save reports failure through the E field of its result rather than
				// by throwing; rethrowing sends the failure to the catch below, so the queue push
				// is skipped.
				if (BeanUtils.isNotEmpty(resultVo.getE())) {
					throw resultVo.getE();
				}
				// Only MongoDB-stored data is handed to the sync queue here. Because the push
				// comes after the save, an exception from the push is still reported as an error
				// although the record has already been stored.
				QueueUtil.pushToMqRelative(rabbitDataSyncQueueProducer, businessDataSyncHandler, boDefPo, dataObject);
			} else {
				resultVo = this.boInstanceService.save(dataObject.getSaveMode(), dataObject, true);
				// The returned id is written back both as the object id and under the primary-key
				// attribute's code, so the dataObject the caller holds carries the key the save
				// produced.
				dataObject.setId(resultVo.getResultId());
				dataObject.set(dataObject.getBoDef().getPkAttr().getCode(), resultVo.getResultId());
			}

			// The log flag is read again here. The new snapshot is loaded by resultVo's result id,
			// and both snapshots go to BoDataLogHelper along with the definition and operation
			// that the save reported.
			if (boInstanceService.isUpdateLogOpenning()) {
				DataObjectModel newDataObject = null;
				if (mongodbStorage) {
					newDataObject = mongodbBoInstanceService.getDataObject(resultVo.getResultId(), boDefPo.getCode(), boDefPo.getVersion());
				} else {
					newDataObject = boInstanceService.getDataObject(dataObject.getSaveMode(), resultVo.getResultId(),
							dataObject.getBoDef().getCode(), dataObject.getBoDef().getVersion());
				}
				String newData = BeanUtils.isEmpty(newDataObject) ? null : newDataObject.getData();
				BoDataLogHelper.publishEvent(boInstanceService, resultVo.getBoDef(), resultVo.getOp(), oldData, newData);
			}
			result.setData(resultVo);
		} catch (Exception e) {
			// Returning inside the catch still runs the finally block first, so uniqueAfter is not
			// skipped when the save fails.
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
			return result;
		} finally {
			if (boDataUniqueValidationEnabled) {
				JacksonValidateUtils.uniqueAfter(formOptions, dataObject.getData());
			}
		}
		return result;
	}

	/**
	 * 合并数据对象
	 * 
	 * @param dataObject
	 *            数据对象
	 */
	@ApiOperation(value = "合并数据对象", notes = "合并数据对象")
	@Override
	public APIResult<DataObjectModel> mergeDataObject(@ApiParam(name = "dataObject",value = "数据对象",required=true)@RequestBody(required = true)DataObjectModel dataObject) {
		APIResult<DataObjectModel> result = new APIResult<>();
		try {
			// The request object itself is returned after the repository call with its new data;
			// this method builds no separate merged object.
			this.boInstanceRepository.mergeDataObjectModel(dataObject, dataObject.getNewData());
			result.setData(dataObject);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	/**
	 * 读取数据对象
	 * 
	 * @param saveMode
	 *            保存模式
	 * @param bizId
	 *            业务对象数据ID
	 * @param boCode
	 *            业务对象定义编码
	 * @param boVersion
	 *            业务对象定义版本
	 */
	@ApiOperation(value = "读取数据对象", notes = "读取数据对象")
	@Override
	public APIResult<DataObjectModel> getDataObject(@ApiParam(name = "saveMode",value = "业务对象保存模式",required=true)@RequestParam(name = "saveMode",required=true)String saveMode,
			@ApiParam(name = "bizId",value = "业务对象数据ID",required=true)@RequestParam(name = "bizId",required=true)String bizId,
			@ApiParam(name = "boCode",value = "业务对象定义编码",required=true)@RequestParam(name = "boCode",required=true)String boCode,
			@ApiParam(name = "boVersion",value = "业务对象定义版本",required=true)@RequestParam(name = "boVersion",required=true)Integer boVersion) {
		APIResult<DataObjectModel> result = new APIResult<DataObjectModel>();

		try {
			// If the definition is missing, isMongodbStorage throws a NullPointerException, which
			// the catch turns into an error result.
			BoDefPo boDefPo = boDefRepository.getByCode(boCode, boVersion);
			DataObjectModel dataObject = null;
			// MongoDB is read only when the definition uses it and saveMode is exactly "table".
			// Any other combination, such as a MongoDB definition requested with another mode,
			// goes to the relational repository.
			if (boDefPo.isMongodbStorage() && "table".equals(saveMode)) {
				dataObject = mongodbBoInstanceService.getDataObject(bizId, boCode, boVersion);
			} else {
				dataObject = this.boInstanceRepository.getDataObjectModel(saveMode, bizId, boCode, boVersion);
			}
			result.setData(dataObject);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}

		return result;
	}

	/**
	 * 删除数据对象
	 * 
	 * @param saveMode
	 *            保存模式
	 * @param boCode
	 *            业务对象定义编码
	 * @param boVersion
	 *            业务对象定义版本
	 * @param ids
	 *            主键id
	 */
	@ApiOperation(value = "删除数据对象", notes = "删除数据对象", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> removeDataObject(@ApiParam(name = "saveMode",value = "业务对象保存模式",required=true)@RequestParam(name = "saveMode",required=true)String saveMode,
			@ApiParam(name = "boCode",value = "业务对象定义编码",required=true)@RequestParam(name = "boCode",required=true)String boCode,
			@ApiParam(name = "boVersion",value = "业务对象定义版本",required=true)@RequestParam(name = "boVersion",required=true)Integer boVersion,
			@ApiParam(name = "ids",value = "业务对象数据ID集合",required=true)@RequestParam(name = "ids",required=true)String[] ids) {
		APIResult<Void> result = new APIResult<>();
		try {
			// Removal sends all ids to the instance service in a single call; unlike save, nothing
			// is pushed to the sync queue and no update-log event is published here.
			this.boInstanceService.removeDataObject(saveMode, boCode, boVersion, ids);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

// 模型存读取--------------------------------------------------

	/**
	 * 获取指定标识的模型
	 * 
	 * @param model
	 *            模型
	 * @return 读取到的模型
	 */
	@ApiOperation(value = "获取指定标识的模型", notes = "获取指定标识的模型")
	@Override
	public APIResult<DataObjectModel> getDataObjectModel(@ApiParam(name = "model",value = "数据对象",required=true)@RequestBody(required = true)DataObjectModel model) {
		APIResult<DataObjectModel> result = new APIResult<DataObjectModel>();
		try {
			// The key carried by the request model is passed along with the model itself to select
			// what is read.
			DataObjectModel modelResult = this.boInstanceRepository.getDataObjectModel(model, model.getKey());
			result.setData(modelResult);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	/**
	 * 获取指定标识的模型集合
	 * 
	 * @param model
	 *            模型
	 * @return 读取到的模型集合
	 */
	@ApiOperation(value = "获取指定标识的模型集合", notes = "获取指定标识的模型集合")
	@Override
	public APIResult<List<DataObjectModel>> getDataObjectModels(@ApiParam(name = "model",value = "数据对象",required=true)@RequestBody(required = true)DataObjectModel model) {
		APIResult<List<DataObjectModel>> result = new APIResult<List<DataObjectModel>>();
		try {
			// This is the same lookup as getDataObjectModel, but every match comes back as a list.
			List<DataObjectModel> models = this.boInstanceRepository.getDataObjectModels(model, model.getKey());
			result.setData(models);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	/**
	 * 创建子业务对象数据对象
	 * 
	 * @param subBoDef
	 *            子业务对象实例
	 * @return 创建的模型
	 */
	@ApiOperation(value = "创建子业务对象数据对象", notes = "创建子业务对象数据对象")
	@Override
	public APIResult<DataObjectModel> createSubDataObjectModel(@ApiParam(name = "subBoDef",value = "数据对象",required=true)@RequestBody(required = true)BoDefPo subBoDef) {
		APIResult<DataObjectModel> result = new APIResult<DataObjectModel>();
		try {
			// The sub-definition's own data is passed as the data for the new object.
			DataObjectModel model = this.boInstanceRepository.createSubDataObjectModel(subBoDef, subBoDef.getData());
			result.setData(model);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}

	/**
	 * 添加数据对象
	 * 
	 * @param model 数据对象
	 * @return 数据对象
	 */
	@ApiOperation(value = "添加数据对象", notes = "添加数据对象")
	@Override
	public APIResult<DataObjectModel> putDataObjectModel(@ApiParam(name = "model",value = "数据对象",required=true)@RequestBody(required = true)DataObjectModel model) {
		APIResult<DataObjectModel> result = new APIResult<DataObjectModel>();
		try {
			// Passes the model together with its own key and item to the repository, then returns
			// that same model object.
			this.boInstanceRepository.putDataObjectModel(model, model.getKey(), model.getItem());
			result.setData(model);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}
	
	
	/**
	 * 读取数据对象(过滤子表数据)
	 * 
	 * @param dataObjectVo
	 *            数据对象信息
	 * @return 数据对象
	 */
	@ApiOperation(value = "读取数据对象(过滤子表数据)", notes = "读取数据对象(过滤子表数据)")
	@Override
	public APIResult<DataObjectModel> getDataObject(@ApiParam(name = "dataObjectVo",value = "数据对象参数对象",required=true)@RequestBody(required = true)DataObjectVo2 dataObjectVo) {
		APIResult<DataObjectModel> result = new APIResult<DataObjectModel>();
		try {
			// The extend values are converted to a map by JacksonUtil before being passed as the
			// filter for the read.
			Map<String, Object> extend = JacksonUtil.toMap(dataObjectVo.getExtendMap());
			DataObjectModel dataObject = this.boInstanceRepository.getDataObjectModelWithFilter(dataObjectVo.getSaveMode(), dataObjectVo.getBizId(),
					dataObjectVo.getBoCode(), dataObjectVo.getBoVersion(), extend);
			result.setData(dataObject);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText(), e);
		}
		return result;
	}
}
