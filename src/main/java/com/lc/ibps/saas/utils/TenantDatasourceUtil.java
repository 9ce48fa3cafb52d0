package com.lc.ibps.saas.utils;

/** Tenant data source rights: no tenant has been granted a data source here, so none is authorised. */
public class TenantDatasourceUtil {
	/**
	 * The alias is ignored, so null or blank aliases also give false.
	 */
	public static boolean isAuth(String dsAlias) {
		return false;
	}
}
