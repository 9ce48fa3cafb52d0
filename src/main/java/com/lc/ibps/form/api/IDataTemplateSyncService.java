/*
 * Declares a single route, /data/template/sync/bo, which takes a BO code, version and tenant id
 * and returns an empty APIResult.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** MongoDB data sync routes. */
@RequestMapping("/data/template/sync")
@ResponseBody
public interface IDataTemplateSyncService {
	@RequestMapping("/bo")
	APIResult<Void> bo(String boCode, Integer boVersion, String tenantId);
}
