/*
 * Declares the routes under /bo/instance for business object data: creating, merging, reading,
 * saving and removing data objects, mostly as DataObjectModel. Each route returns an APIResult.
 * createDataObject and getDataObject each come in two forms: one that takes plain parameters and a
 * /vo form that takes a single request object.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.vo.DataObjectVo2;
import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** Business object data routes. */
@RequestMapping("/bo/instance")
@ResponseBody
public interface IBoInstanceService {
	/**
	 * Parameter form of createDataObject. The /vo overload carries its input in a DataObjectVo
	 * instead.
	 */
	@RequestMapping("/createDataObject")
	APIResult<DataObjectModel> createDataObject(String boCode, Integer boVersion);

	@RequestMapping("/createDataObject/vo")
	APIResult<DataObjectModel> createDataObject(DataObjectVo dataObjectVo);

	@RequestMapping("/save")
	APIResult<BoResultVo> save(DataObjectModel dataObject);

	@RequestMapping("/mergeDataObject")
	APIResult<DataObjectModel> mergeDataObject(DataObjectModel dataObject);

	/**
	 * saveMode is a plain String here and in removeDataObject. The getDataObject/vo overload takes
	 * a DataObjectVo2 instead.
	 */
	@RequestMapping("/getDataObject")
	APIResult<DataObjectModel> getDataObject(String saveMode, String bizId, String boCode, Integer boVersion);

	@RequestMapping("/removeDataObject")
	APIResult<Void> removeDataObject(String saveMode, String boCode, Integer boVersion, String[] ids);

	@RequestMapping("/getDataObjectModel")
	APIResult<DataObjectModel> getDataObjectModel(DataObjectModel model);

	@RequestMapping("/getDataObjectModels")
	APIResult<List<DataObjectModel>> getDataObjectModels(DataObjectModel model);

	@RequestMapping("/createSubDataObjectModel")
	APIResult<DataObjectModel> createSubDataObjectModel(BoDefPo subBoDef);

	@RequestMapping("/putDataObjectModel")
	APIResult<DataObjectModel> putDataObjectModel(DataObjectModel model);

	@RequestMapping("/getDataObject/vo")
	APIResult<DataObjectModel> getDataObject(DataObjectVo2 dataObjectVo);
}
