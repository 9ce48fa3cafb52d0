/*
 * Declares the data transfer, save and supplement routes under /data/template, each returning an
 * APIResult. The other two data template interfaces use the same prefix, so paths must stay
 * distinct across all three.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.data.persistence.vo.DataTemplateDataTransVo;
import com.lc.ibps.form.vo.DataTemplateDataSaveRequestVo;
import com.lc.ibps.form.vo.DataTemplateRequestVo;
import com.lc.ibps.form.vo.DataTemplateTransferVo;
import com.lc.ibps.form.vo.DataTransferVo;
import com.lc.ibps.form.vo.DateTemplateSupplementVo;
import com.lc.ibps.form.vo.SupplementVo;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** Data template transfer and import routes. */
@RequestMapping("/data/template")
@ResponseBody
public interface IDataTemplateTransService {
	/**
	 * transfer returns the list of DataTransferVo, while transferObject takes the same input and
	 * returns a map.
	 */
	@RequestMapping("/transfer")
	APIResult<List<DataTransferVo>> transfer(List<DataTransferVo> dataTransferVos);

	@RequestMapping("/transferObject")
	APIResult<Map<String,Object>> transferObject(List<DataTransferVo> dataTransferVos);

	@RequestMapping("/transferByIds")
	APIResult<Map<String,Object>> transferByIds(DataTemplateTransferVo dataTemplateTransferVo);

	@RequestMapping("/checkExportData")
	APIResult<Void> checkExportData(APIRequest request);

	@RequestMapping("/saveDataVo")
	APIResult<Void> saveDataVo(DataTemplateDataSaveRequestVo dataTemplateDataSaveRequestVo);

	@RequestMapping("/dataTrans")
	APIResult<String> dataTrans(DataTemplateDataTransVo dataTemplateDataTransVo);

	@RequestMapping("/saveUploadVo")
	APIResult<Void> saveUploadVo(DataTemplateRequestVo dataTemplateRequestVo);

	/**
	 * The two supplement routes take different bodies: DateTemplateSupplementVo here and
	 * SupplementVo on /saveSupplementData.
	 */
	@RequestMapping("/saveSupplementDataVO")
	APIResult<Void> saveSupplementDataVO(DateTemplateSupplementVo dateTemplateSupplementBoVo);

	@RequestMapping("/saveSupplementData")
	APIResult<Void> saveSupplementData(SupplementVo supplementVo);
}
