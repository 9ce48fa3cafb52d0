/*
 * Returns a form's extended attributes as an API result, reading the form by key through
 * FormDefRepository and parsing its attrs JSON into a map.
 */
package com.lc.ibps.form.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.form.persistence.entity.FormDefPo;
import com.lc.ibps.form.form.repository.FormDefRepository;

/** Form look-ups over the form table. */
@Service
public class FormDefServiceImpl implements IFormDefService {
	@Autowired
	private FormDefRepository formDefRepository;

	/** The form's extended attributes (its ATTRS_ JSON); an unknown form key is a failed result. */
	@Override
	public APIResult<Map<String, Object>> getExtendAttrs(String formKey) {
		APIResult<Map<String, Object>> result = new APIResult<>();
		FormDefPo form = formDefRepository.getByFormKey(formKey);
		// An unknown key sets the form error state and a cause made by formatting the message with
		// the key, and leaves data unset; a blank ATTRS_ gives an empty map rather than null.
		if (form == null) {
			result.setState(StateEnum.ERROR_FORM.getCode());
			result.setCause(String.format(StateEnum.ERROR_FORM_MARK_QUERY_BUSINESS_OBJECTS.getText(), formKey));
		} else {
			result.setData(StringUtil.isBlank(form.getAttrs()) ? new HashMap<>() : JacksonUtil.toMap(form.getAttrs()));
		}
		return result;
	}
}
