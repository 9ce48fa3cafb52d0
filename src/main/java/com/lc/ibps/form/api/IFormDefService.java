package com.lc.ibps.form.api;

import java.util.Map;

import com.lc.ibps.cloud.entity.APIResult;

/** Form definition look-ups used by data templates. */
public interface IFormDefService {
	/**
	 * Unlike the other form api interfaces, this one has no request mapping.
	 */
	APIResult<Map<String, Object>> getExtendAttrs(String formKey);
}
