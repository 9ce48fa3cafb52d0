package com.lc.ibps.form.data.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;
import com.lc.ibps.form.form.repository.FormDefRepository;

/** Writes through a template: one field of one row (saveData) and Excel rows mapped onto the form's BO (dataTrans). */
@SuppressWarnings("unchecked")
public class DataTemplateWriteHelper {
	/**
	 * The attribute's data type is lowercased before this lookup, so "Decimal" matches. Types
	 * outside the list are never checked as numbers.
	 */
	private static final List<String> NUMBER_TYPES = List.of("number", "int", "integer", "bigint", "long", "decimal", "double", "float");

	/**
	 * Callers treat a blank result as "no form bound". createSaveParams then skips the BO look-up,
	 * and dataTrans refuses the import.
	 */
	private static String formKey(DataTemplatePo po) {
		return JacksonUtil.getString(DataTemplateResponseHelper.require(po).getAttrs(), "form_key");
	}

	/** The BO bound to the form, with its attributes. */
	public static BoDefPo boDef(String formKey) {
		// A form without a BO binding and a binding whose BO definition is gone both end in the
		// same error.
		FormBoPo formBo = AppUtil.getBean(FormDefRepository.class).getFormBoByFormKey(formKey);
		BoDefPo def = formBo == null ? null : AppUtil.getBean(BoDefRepository.class).getByDefId(formBo.getBoId());
		if (def == null) {
			throw new BaseException(StateEnum.ERROR_FORM_BO_NOT_EXIST.getCode(), String.format(StateEnum.ERROR_FORM_BO_NOT_EXIST.getText(), formKey));
		}
		return def;
	}

	/** The attribute whose code or column name is the given key (case ignored). */
	private static BoAttributePo attr(BoDefPo def, String key) {
		// The first attribute in list order wins. A null key never matches, and the method then
		// answers null.
		for (BoAttributePo a : def.getAttrList()) {
			if (key != null && (key.equalsIgnoreCase(a.getCode()) || key.equalsIgnoreCase(a.getFieldName()))) {
				return a;
			}
		}
		return null;
	}

	/** data = {"field": value} (first entry): answers formKey, fieldKey (BO attribute code), fieldValue, and the table write it makes. */
	public static Map<String, Object> createSaveParams(DataTemplatePo po, String data, String pk) {
		String formKey = formKey(po);
		// Data that is not a JSON object becomes null here and is rejected below, like an empty
		// object.
		Map<String, Object> map = StringUtil.isNotBlank(data) && JacksonUtil.isJsonObject(data) ? JacksonUtil.toMap(data) : null;
		if (map == null || map.isEmpty() || StringUtil.isBlank(pk)) {
			throw new BaseException(StateEnum.ERROR_INPUT_PARAMETER.getCode(), StateEnum.ERROR_INPUT_PARAMETER.getText());
		}
		// Only the first entry is written. Any further entries are ignored.
		Map.Entry<String, Object> field = map.entrySet().iterator().next();
		Map<String, Object> params = new HashMap<>();
		params.put("dataTemplateKey", po.getKey());
		params.put("fieldKey", field.getKey());
		params.put("fieldValue", field.getValue());
		// Without a form key, the params carry only the raw field key and value, with no table,
		// column or data source.
		if (StringUtil.isNotBlank(formKey)) {
			BoDefPo def = boDef(formKey);
			BoAttributePo a = attr(def, field.getKey());
			if (a == null) {
				throw new BaseException(StateEnum.ERROR_INPUT_PARAMETER.getCode(), StateEnum.ERROR_INPUT_PARAMETER.getText() + ": " + field.getKey());
			}
			params.put("formKey", formKey);
			// The key is replaced by the attribute's code. A key given as the column name (e.g.
			// "USER_NAME") comes back as that attribute's code.
			params.put("fieldKey", a.getCode());
			params.put("column", a.getFieldName());
			params.put("table", def.getTblName());
			params.put("dsAlias", def.getDsAlias());
		}
		return params;
	}

	/** UPDATE of the one column of the row pk, in the BO's data source; table and column come from the BO definition. */
	public static void saveData(JdbcTemplate jdbc, String pk, Map<String, Object> params) {
		try {
			// This is cleared in finally, so the data source chosen here is reset even when the
			// update throws.
			DbContextHolder.setDataSource((String) params.get("dsAlias"), null);
			// The row is matched on BoDefPo.PK_COLUMN, not on the dataset's pk. An unknown pk
			// updates no row and raises nothing.
			jdbc.update("UPDATE " + params.get("table") + " SET " + params.get("column") + "=? WHERE " + BoDefPo.PK_COLUMN + "=?",
					params.get("fieldValue"), pk);
		} finally {
			DbContextHolder.clearDataSource();
		}
	}

	/**
	 * data = rows of cell text, the first the titles. Titles are matched to the template's import_columns (else display_columns)
	 * by label or name, then to the form's BO attributes; answers formKey and data (objects by attribute code), plus state
	 * and errors when a required attribute has no value (blank or no column) or a number does not parse.
	 */
	public static Map<String, Object> dataTrans(DataTemplatePo po, String data) {
		String formKey = formKey(po);
		if (StringUtil.isBlank(formKey)) {
			throw new BaseException(StateEnum.ERROR_FORM_PASS_IN_FORMKEY_VALUE.getCode(), StateEnum.ERROR_FORM_PASS_IN_FORMKEY_VALUE.getText());
		}
		BoDefPo def = boDef(formKey);
		// Blank data gives no rows, so the result has no objects and no errors.
		List<List<Object>> rows = StringUtil.isBlank(data) ? new ArrayList<>() : JacksonUtil.getDTOList(data, List.class).stream().map(r -> (List<Object>) r).toList();
		Map<String, Object> rd = DataTemplateResponseHelper.build(po);
		List<Map<String, Object>> cols = DataTemplateResponseHelper.columns(rd, "import_columns");
		// A template with no import_columns, or an empty list, falls back to its display_columns.
		if (cols.isEmpty()) {
			cols = DataTemplateResponseHelper.columns(rd, "display_columns");
		}
		List<BoAttributePo> attrs = new ArrayList<>();
		List<Map<String, Object>> errors = new ArrayList<>();
		List<Object> titles = rows.isEmpty() ? List.of() : rows.get(0);
		for (Object t : titles) {
			String title = t == null ? "" : t.toString().trim(), name = title;
			for (Map<String, Object> c : cols) {
				// A label must match exactly, but a name matches in any case. The loop does not
				// stop, so the last matching column wins. An unmatched title is used itself as the
				// attribute key.
				if (title.equals(c.get("label")) || title.equalsIgnoreCase(String.valueOf(c.get("name")))) {
					name = String.valueOf(c.get("name"));
				}
			}
			// attrs stays parallel to titles. A null entry marks a title with no attribute, and
			// its cells are skipped.
			attrs.add(attr(def, name));
		}
		List<Map<String, Object>> objects = new ArrayList<>();
		// Row 0 holds the titles. Error rows use this index, so the first data row is reported as
		// row 1.
		for (int r = 1; r < rows.size(); r++) {
			Map<String, Object> obj = new LinkedHashMap<>();
			for (int c = 0; c < attrs.size(); c++) {
				BoAttributePo a = attrs.get(c);
				// Short rows read their missing cells as empty. Cells beyond the last title are
				// ignored.
				Object v = c < rows.get(r).size() ? rows.get(r).get(c) : null;
				String text = v == null ? "" : v.toString().trim();
				if (a == null) {
					continue;
				}
				// A number error does not drop the value or the row. Both still appear in the
				// returned data.
				if (!text.isEmpty() && NUMBER_TYPES.contains(a.getDataType().toLowerCase()) && !isNumber(text)) {
					errors.add(error(r, titles.get(c), "不是数字"));
				}
				// Empty text is stored as null, so the required check below counts blank cells as
				// missing.
				obj.put(a.getCode(), text.isEmpty() ? null : text);
			}
			// Every attribute of the BO is checked, not only those with a column. A required
			// attribute without a column therefore fails on every row, reported under its
			// attribute name.
			for (BoAttributePo a : def.getAttrList()) {
				if ("N".equalsIgnoreCase(a.getIsNull()) && obj.get(a.getCode()) == null) {
					errors.add(error(r, a.getName(), "必填"));
				}
			}
			objects.add(obj);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("formKey", formKey);
		result.put("data", objects);
		// Data is always returned, with state and errors only when some row failed.
		if (!errors.isEmpty()) {
			result.put("state", StateEnum.ERROR_INPUT_PARAMETER.getCode());
			result.put("errors", errors);
		}
		return result;
	}

	private static boolean isNumber(String text) {
		try {
			// BigDecimal accepts "42", "-0.5" and "1e3", but rejects "1,000".
			new BigDecimal(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The row is the data-row index used in dataTrans, and the column is the title cell or the
	 * attribute name.
	 */
	private static Map<String, Object> error(int row, Object title, String message) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("row", row);
		e.put("column", title);
		e.put("message", message);
		return e;
	}
}
