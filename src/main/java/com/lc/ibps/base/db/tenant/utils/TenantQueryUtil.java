package com.lc.ibps.base.db.tenant.utils;

import java.util.HashMap;
import java.util.Map;

/** Tenant look-up: no tenant registry here, so the tenant object holds only its id. */
public class TenantQueryUtil {
	public static Map<String, Object> get(String tenantId) {
		// A new map per call holding only "id", which may be null.
		Map<String, Object> tenant = new HashMap<>();
		tenant.put("id", tenantId);
		return tenant;
	}
}
