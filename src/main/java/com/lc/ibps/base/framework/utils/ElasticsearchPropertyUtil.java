package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.AppUtil;

/** Reads whether Elasticsearch is enabled (property com.lc.ibps.elasticsearch.enabled, default false). */
public class ElasticsearchPropertyUtil {
	public static boolean isElasticsearchEnabled() {
		// Any value other than "true" in any case counts as disabled.
		return Boolean.parseBoolean(AppUtil.getProperty("com.lc.ibps.elasticsearch.enabled", "false"));
	}
}
