/*
 * Keeps tenant data in thread-local slots that getCurrentTenantId reads before it falls back to
 * the user context and the request header. The values belong to the calling thread only and stay
 * on a pooled thread until clear removes them. clearTenantDatasource removes only the datasource
 * flag.
 */
package com.lc.ibps.base.saas.context;

import java.util.Map;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.web.context.ContextUtil;

/** Per-thread tenant state; with tenancy off (the default) there is no current tenant. */
public class TenantContext {
	private static final ThreadLocal<Map<String, Object>> TENANT = new ThreadLocal<>();
	private static final ThreadLocal<String> TOKEN = new ThreadLocal<>();
	private static final ThreadLocal<String> DS_ALIAS = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> DATASOURCE = new ThreadLocal<>();

	/** The forced tenant, else the context vo's, else header X-Authorization-tenantid; null with tenancy off. */
	public static String getCurrentTenantId() {
		// This check runs first, so a forced tenant is ignored while tenancy is off.
		if (!TenantUtil.isTenantEnabled()) {
			return null;
		}
		Map<String, Object> tenant = TENANT.get();
		// A forced map without an id entry falls through to the vo and then the header, not to
		// null.
		if (tenant != null && tenant.get("id") != null) {
			// String.valueOf turns a non-text id, such as a number, into its string form.
			return String.valueOf(tenant.get("id"));
		}
		ContextBaseModelVo vo = ContextUtil.getThreadVo();
		return vo != null && vo.getTenantId() != null ? vo.getTenantId() : ContextUtil.header("tenantid", null);
	}

	public static void forceTenantObject(Map<String, Object> tenant) {
		TENANT.set(tenant);
	}

	public static void setTenantToken(String token) {
		TOKEN.set(token);
	}

	public static void setTenantDsAlias(String dsAlias) {
		DS_ALIAS.set(dsAlias);
	}

	public static String getTenantDsAlias() {
		return DS_ALIAS.get();
	}

	public static void setTenantDatasource(boolean flag) {
		DATASOURCE.set(flag);
	}

	public static void clearTenantDatasource() {
		DATASOURCE.remove();
	}

	public static void clear() {
		TENANT.remove();
		TOKEN.remove();
		DS_ALIAS.remove();
		DATASOURCE.remove();
	}
}
