package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.core.util.JacksonUtil;

/** Gives the form data executor strategy: online ES sync when the form options say "esSyncOnline": true. */
public class FormDataExecutorStrategyFactory {
	/**
	 * Null, non-object JSON or text such as "yes" gives false. Both true and "true", in any case,
	 * give true.
	 */
	private static final FormDataExecutorStrategy DEFAULT = formData -> formData != null && JacksonUtil.isJsonObject(formData)
			&& Boolean.parseBoolean(String.valueOf(JacksonUtil.toMap(formData).get("esSyncOnline")));

	public static FormDataExecutorStrategy get() {
		return DEFAULT;
	}
}
