/*
 * Checks that the fields named unique in form options hold no value already stored in another row
 * or being saved at the same moment. uniqueBefore holds each checked value in a process-wide set
 * before querying. uniqueAfter releases the values this thread holds. Callers must pair the two
 * calls on the same thread, even when uniqueBefore throws, or the values stay held.
 */
package com.lc.ibps.base.bo.validator.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * Uniqueness of the fields that the form options mark unique: {"boCode":..,"boVersion":..,"uniqueFields":[attribute codes]}.
 * uniqueBefore refuses a value stored in another row or being saved at the same time (it holds the value); uniqueAfter lets it go.
 */
public class JacksonValidateUtils {
	/**
	 * Keys of values held during a save, shared by all threads, in the form table|column|value.
	 */
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
	/**
	 * Keys that this thread added to HELD, so uniqueAfter frees only its own.
	 */
	private static final ThreadLocal<List<String>> MINE = ThreadLocal.withInitial(ArrayList::new);

	public static void uniqueBefore(String formOptions, String data) {
		Map<String, Object> options = map(formOptions);
		Object fields = options.get("uniqueFields");
		// Without unique fields, or with blank data, nothing is held or checked.
		if (!(fields instanceof List) || ((List<?>) fields).isEmpty() || StringUtil.isBlank(data)) {
			return;
		}
		BoInstaneHelper helper = AppUtil.getBean(BoInstaneHelper.class);
		Object ver = options.get("boVersion");
		// boVersion may come as a number or as text. It is read through toString, and when absent
		// it is passed as null.
		BoDefPo def = helper.def((String) options.get("boCode"), ver == null ? null : Integer.valueOf(ver.toString()));
		Map<String, Object> row = new DataObjectModel(def, data).dataMap();
		// For a new row the id is null and "" is used in the query, so any stored row with the
		// value counts as a clash.
		String id = BoInstaneHelper.str(row.get(BoInstaneHelper.pkCode(def)));
		for (BoAttributePo a : BoInstaneHelper.attrs(def)) {
			Object v = row.get(a.getCode());
			if (!((List<?>) fields).contains(a.getCode()) || v == null || "".equals(v)) {
				continue;
			}
			// With table T, column F_NAME and value a, the key is "T|F_NAME|a".
			String key = def.getTblName() + "|" + a.getFieldName() + "|" + v;
			// add is false when the key is already held by any thread, including this one from an
			// earlier call.
			boolean held = HELD.add(key);
			if (held) {
				MINE.get().add(key);
			}
			// Refused when the value is held by another save, or when a stored row with a
			// different primary key has it. Keys held before a refusal stay listed in MINE.
			if (!held || helper.ids(def, a.getFieldName() + "=? AND " + BoInstaneHelper.pkCol(def) + "<>?", v, id == null ? "" : id).size() > 0) {
				throw new BaseException(StateEnum.ERROR_FORM_BO.getCode(), I18nUtil.getMessage(JacksonValidateUtils.class.getName() + ".unique", a.getName() == null ? a.getCode() : a.getName(), v));
			}
		}
	}

	public static void uniqueAfter(String formOptions, String data) {
		// Frees every key this thread held and clears its list. The arguments are not read.
		MINE.get().forEach(HELD::remove);
		MINE.remove();
	}

	/**
	 * Options that cannot be parsed give an empty map, which turns off the check.
	 */
	private static Map<String, Object> map(String json) {
		try {
			return new DataObjectModel(null, json).dataMap();
		} catch (RuntimeException e) {
			return Map.of();
		}
	}
}
