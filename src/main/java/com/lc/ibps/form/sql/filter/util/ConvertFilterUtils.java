package com.lc.ibps.form.sql.filter.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.web.context.ContextUtil;

/** System variables (current user, org, date) named in filter conditions and mapping expressions. */
public class ConvertFilterUtils {
	/**
	 * Filled only in the static block and read afterwards. Each supplier runs at lookup time, so
	 * values follow the current user context and clock.
	 */
	private static final Map<String, Supplier<Object>> VARS = new HashMap<>();
	static {
		VARS.put("currentUserId", ContextUtil::getCurrentUserId);
		VARS.put("currentAccount", ContextUtil::getCurrentUserAccount);
		VARS.put("currentUserName", ContextUtil::getCurrentUserFullName);
		VARS.put("currentOrgId", ContextUtil::getCurrentOrgId);
		VARS.put("currentOrgName", ContextUtil::getCurrentOrgName);
		VARS.put("currentDate", () -> DateUtil.getCurrentTime("yyyy-MM-dd"));
		VARS.put("currentDateTime", () -> DateUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
	}

	/** Value of a system variable named as "name", "sys:name" or "{{sys:name}}"; "" when unset, the text itself when unknown. */
	public static Object handleSystemVariable(String expr) {
		if (expr == null) {
			return "";
		}
		String name = expr.trim();
		// The braces are stripped before the prefix: " {{ sys:currentDate }} " resolves as
		// "currentDate".
		if (name.startsWith("{{") && name.endsWith("}}")) {
			name = name.substring(2, name.length() - 2).trim();
		}
		if (name.startsWith("sys:")) {
			name = name.substring(4);
		}
		Supplier<Object> var = VARS.get(name);
		if (var == null) {
			// An unknown name returns the original expression untrimmed, braces and prefix
			// included.
			return expr;
		}
		Object value = var.get();
		return value == null ? "" : value;
	}
}
