package com.lc.ibps.form.data.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.form.constants.DataTemplateShowType;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.persistence.entity.DataTemplateTplPo;
import com.lc.ibps.form.data.persistence.entity.DatasetPo;
import com.lc.ibps.form.data.repository.DatasetRepository;

/** Builds a template's response data (what the data queries run on) and reads its columns. */
@SuppressWarnings("unchecked")
public class DataTemplateResponseHelper {

	/** The main template's settings (display/query columns, filter_conditions, need_page ...) with key, showType, dataset and unique column. */
	public static Map<String, Object> build(DataTemplatePo po) {
		// Throws on null, so callers get the "no such template" error before any field is read.
		require(po);
		Map<String, Object> rd = new LinkedHashMap<>();
		DataTemplateTplPo main = null;
		// Picks the first template that is not a composeList, or the last one if all are. For
		// [composeList A, list B, list C], the main template is B.
		for (DataTemplateTplPo tpl : po.getTplList()) {
			if (main == null || "composeList".equals(main.getProps().get("template_type"))) {
				main = tpl;
			}
		}
		if (main != null) {
			Object attrs = main.getProps().get("attrs");
			if (attrs instanceof Map) {
				// attrs are copied first so the template's own props win on a shared key. key,
				// name and dataset_key then override both.
				rd.putAll((Map<String, Object>) attrs);
			}
			rd.putAll(main.getProps());
		}
		rd.put("key", po.getKey());
		rd.put("name", po.getName());
		rd.put("dataset_key", po.getDatasetKey());
		// The template record's showType wins, then the one in props, then LIST.
		String showType = StringUtil.isNotBlank(po.getShowType()) ? po.getShowType() : (String) rd.get("showType");
		rd.put("showType", StringUtil.isNotBlank(showType) ? showType : DataTemplateShowType.LIST.key());
		DatasetPo ds = po.getDatasetPo() != null ? po.getDatasetPo() : dataset(po.getDatasetKey());
		// uniqueField wins over unique. When both are blank the dataset's pk is used, and with no
		// dataset the value stays blank.
		String unique = StringUtil.isNotBlank(po.getUniqueField()) ? po.getUniqueField() : po.getUnique();
		rd.put("unique", StringUtil.isBlank(unique) && ds != null ? ds.getPk() : unique);
		return rd;
	}

	/** The template itself; throws "no such template" when it is null. */
	public static DataTemplatePo require(DataTemplatePo po) {
		Assert.notNull(po, StateEnum.ERROR_FORM_TEMPLATE_NO_RELEVANT_DATA_INFORMATION_FOUND.getText(),
				StateEnum.ERROR_FORM_TEMPLATE_NO_RELEVANT_DATA_INFORMATION_FOUND.getCode());
		return po;
	}

	public static DatasetPo dataset(String datasetKey) {
		return StringUtil.isBlank(datasetKey) ? null : AppUtil.getBean(DatasetRepository.class).getByKey(datasetKey);
	}

	/** Display columns as a list of column maps (a tree's single object gives none). */
	public static List<Map<String, Object>> columns(Map<String, Object> rd, String name) {
		// Accepts a list or a JSON string of one. Anything else, such as a tree's map, yields an
		// empty list.
		Object o = rd == null ? null : rd.get(name);
		if (o instanceof String && JacksonUtil.isJson((String) o)) {
			o = JacksonUtil.getDTOList((String) o, Map.class);
		}
		return o instanceof List ? (List<Map<String, Object>>) o : Collections.emptyList();
	}

	private static Map<String, Object> options(Map<String, Object> col) {
		Object o = col.get("field_options");
		return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
	}

	private static String name(Map<String, Object> col) {
		return (String) col.get("name");
	}

	/** store (field_options.store_mode) and selectorType of the display or query column named queryKey; empty when none. */
	public static Map<String, String> storeAndSelectorType(Map<String, Object> rd, String queryKey) {
		Map<String, String> map = new HashMap<>();
		// Display columns are searched before query columns, and the first column with that name
		// wins.
		List<Map<String, Object>> cols = new ArrayList<>(columns(rd, "display_columns"));
		cols.addAll(columns(rd, "query_columns"));
		for (Map<String, Object> col : cols) {
			if (queryKey != null && queryKey.equals(name(col))) {
				Map<String, Object> opt = options(col);
				if (opt.get("store_mode") != null) {
					map.put("store", String.valueOf(opt.get("store_mode")));
				}
				// A present selector_type key wins even when its value is null; in that case no
				// selectorType is set.
				Object type = opt.containsKey("selector_type") ? opt.get("selector_type") : col.get("field_type");
				if (type != null) {
					map.put("selectorType", String.valueOf(type));
				}
				break;
			}
		}
		return map;
	}

	/** Title column: the first display column bound to a dialog, else the name column ({@link #title2}). */
	public static String title(Map<String, Object> rd) {
		for (Map<String, Object> col : columns(rd, "display_columns")) {
			if (StringUtil.isNotBlank((String) options(col).get("dialog"))) {
				return name(col);
			}
		}
		return title2(rd);
	}

	/** Name column: a tree's name_key, else the first display column other than the unique column. */
	public static String title2(Map<String, Object> rd) {
		Object o = rd == null ? null : rd.get("display_columns");
		if (o instanceof Map) {
			return (String) ((Map<String, Object>) o).get("name_key");
		}
		// Names are compared case-insensitively. If every column is the unique column, or there
		// are no columns, unique itself is returned.
		String unique = (String) rd.get("unique");
		for (Map<String, Object> col : columns(rd, "display_columns")) {
			if (!String.valueOf(name(col)).equalsIgnoreCase(unique)) {
				return name(col);
			}
		}
		return unique;
	}
}
