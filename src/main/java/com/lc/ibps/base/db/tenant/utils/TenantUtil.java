package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.saas.context.TenantContext;

/** Tenancy switch (property db.tenant.enabled, default false) and tenant data source look-up. */
public class TenantUtil {
	public static boolean isTenantEnabled() {
		// Off unless db.tenant.enabled is true.
		return AppUtil.getProperty("db.tenant.enabled", Boolean.class, false);
	}

	public static String getProviderId() {
		// Falls back to "ibps-form-provider" when spring.application.name is unset.
		return AppUtil.getProperty("spring.application.name", "ibps-form-provider");
	}

	/** Tenant schemas: this service keeps no own data source per tenant. */
	public static class TenantSchemaUtil {
		/** The alias the thread's tenant was given (TenantContext), else null = the default data source; null with tenancy off. */
		public static String getRealDsAlias(String tenantId, String providerId) {
			if (!isTenantEnabled() || tenantId == null) {
				return null;
			}
			// TenantContext may hold no alias, which again means the default data source.
			return TenantContext.getTenantDsAlias();
		}
	}
}
