/*
 * Turns a form definition into a JSON options string: the form's attrs when they parse as a JSON
 * object, then its key and name, and its BO code and version when a BO binding exists.
 */
package com.lc.ibps.form.form.helper;

import java.util.HashMap;
import java.util.Map;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;
import com.lc.ibps.form.form.persistence.entity.FormDefPo;

/** Builds the form options JSON: the form's attrs (e.g. uniqueFields, esSyncOnline) plus formKey, boCode, boVersion. */
public class JacksonFormDefDataBuilder {
	public static String buildFormOptionData(FormDefPo formDef, String data) {
		Map<String, Object> options = new HashMap<>();
		if (StringUtil.isNotBlank(formDef.getAttrs()) && JacksonUtil.isJsonObject(formDef.getAttrs())) {
			options.putAll(JacksonUtil.toMap(formDef.getAttrs()));
		}
		// These puts run after putAll, so an attrs entry named formKey, formName, boCode or
		// boVersion is overwritten whenever the matching put runs.
		options.put("formKey", formDef.getKey());
		options.put("formName", formDef.getName());
		FormBoPo formBo = formDef.getFormBo();
		if (formBo != null) {
			// The BO definition is looked up only for a non-blank boId. When none is found, boCode
			// falls back to the binding's stored code and boVersion is left out.
			BoDefPo boDef = StringUtil.isBlank(formBo.getBoId()) ? null : AppUtil.getBean(BoDefRepository.class).get(formBo.getBoId());
			options.put("boCode", boDef == null ? formBo.getBoCode() : boDef.getCode());
			if (boDef != null) {
				options.put("boVersion", boDef.getVersion());
			}
		}
		return JacksonUtil.toJsonString(options);
	}
}
