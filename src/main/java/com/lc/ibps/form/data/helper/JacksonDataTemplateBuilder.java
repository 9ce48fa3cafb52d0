/*
 * Converts between a DataTemplatePo, whose attrs, dialogs and templates hold JSON text, and maps
 * in which those three are parsed JSON. build goes from incoming JSON to a Po by turning those
 * three back into strings; toMap goes the other way and adds the dataset, and buildData can then
 * prune entries by rights and drop a form_key whose form is gone. The remaining public methods
 * pass straight through to DataTemplateResponseHelper.
 */
package com.lc.ibps.form.data.helper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.form.repository.FormDefRepository;

/** Builds data templates from JSON and the JSON views the providers answer. */
public class JacksonDataTemplateBuilder {
	private static final String[] JSON_PROPS = { "attrs", "dialogs", "templates" };

	/**
	 * Blank gives null; text that does not parse is returned unchanged, so a malformed attrs stays
	 * a string in the map instead of failing.
	 */
	private static Object parse(String json) {
		try {
			return StringUtil.isBlank(json) ? null : JacksonUtil.getMapper().readValue(json, Object.class);
		} catch (Exception e) {
			return json;
		}
	}

	/** The template's fields with attrs, dialogs and templates as JSON objects, and its dataset. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(DataTemplatePo po) {
		// require(po) runs first; converting through the getters means templates reflects any
		// edits made through getTplList.
		Map<String, Object> map = new LinkedHashMap<>(JacksonUtil.getMapper().convertValue(DataTemplateResponseHelper.require(po), Map.class));
		for (String p : JSON_PROPS) {
			map.put(p, parse((String) map.get(p)));
		}
		// The nested datasetPo is replaced by "dataset": the Po's own dataset if set, otherwise
		// one looked up by datasetKey.
		map.remove("datasetPo");
		map.put("dataset", po.getDatasetPo() != null ? po.getDatasetPo() : DataTemplateResponseHelper.dataset(po.getDatasetKey()));
		return map;
	}

	/** Drops, in every list, the entries whose "rights" list names neither "all" nor the user. */
	@SuppressWarnings("unchecked")
	private static void filterRights(Object node, String userId) {
		if (node instanceof Map) {
			((Map<String, Object>) node).values().forEach(v -> filterRights(v, userId));
		} else if (node instanceof List) {
			// Entries are removed through the iterator, so the list must be mutable. Example:
			// rights ["u1"] with userId "u2" is removed; rights ["all"], an empty rights list or
			// no rights key keeps the entry and filters inside it.
			for (Iterator<Object> it = ((List<Object>) node).iterator(); it.hasNext();) {
				Object o = it.next();
				Object rights = o instanceof Map ? ((Map<String, Object>) o).get("rights") : null;
				if (rights instanceof List && !((List<Object>) rights).isEmpty() && !((List<Object>) rights).contains("all")
						&& !((List<Object>) rights).contains(userId)) {
					it.remove();
				} else {
					filterRights(o, userId);
				}
			}
		}
	}
	/**
	 * Attrs, dialogs or templates given as objects or arrays are written back to JSON text because
	 * the Po stores them as strings; strings pass through unchanged.
	 */
	public static DataTemplatePo build(String data) {
		Map<String, Object> map = JacksonUtil.toMap(data);
		for (String p : JSON_PROPS) {
			Object v = map.get(p);
			if (v != null && !(v instanceof String)) {
				map.put(p, JacksonUtil.toJsonString(v));
			}
		}
		return JacksonUtil.getMapper().convertValue(map, DataTemplatePo.class);
	}

	public static String buildData(DataTemplatePo po) {
		return JacksonUtil.toJsonString(toMap(po));
	}

	public static Map<String, Object> buildData(DataTemplatePo po, String currentUserId, boolean isRightsFilter,
			boolean isFilterForm) {
		Map<String, Object> map = toMap(po);
		// Pruning only reaches parsed maps and lists; if templates or dialogs stayed a string
		// because parsing failed, nothing is removed.
		if (isRightsFilter) {
			filterRights(map.get("templates"), currentUserId);
			filterRights(map.get("dialogs"), currentUserId);
		}
		Object attrs = map.get("attrs");
		// form_key is removed only when attrs parsed to a map, the key is non-blank and no form
		// exists under it.
		if (isFilterForm && attrs instanceof Map && StringUtil.isNotBlank((String) ((Map<?, ?>) attrs).get("form_key"))
				&& AppUtil.getBean(FormDefRepository.class).getByFormKey((String) ((Map<?, ?>) attrs).get("form_key")) == null) {
			((Map<?, ?>) attrs).remove("form_key");
		}
		return map;
	}

	public static Map<String, Object> buildDataTemplateJson(DataTemplatePo po, boolean strict) {
		// A null template with strict false answers an empty map; otherwise the response helper
		// handles the template, null included.
		return po == null && !strict ? new LinkedHashMap<>() : buildResponseData(po);
	}

	public static String buildTemplateData(DataTemplatePo po) {
		return buildData(po);
	}

	public static Map<String, Object> buildResponseData(DataTemplatePo po) {
		return DataTemplateResponseHelper.build(po);
	}

	public static Map<String, String> getStoreAndSelectorType(Map<String, Object> responseData, String queryKey) {
		return DataTemplateResponseHelper.storeAndSelectorType(responseData, queryKey);
	}

	public static String getDataTitle(Map<String, Object> responseData) {
		return DataTemplateResponseHelper.title(responseData);
	}

	public static Object getDataTitle2(Map<String, Object> responseData) {
		return DataTemplateResponseHelper.title2(responseData);
	}
}
