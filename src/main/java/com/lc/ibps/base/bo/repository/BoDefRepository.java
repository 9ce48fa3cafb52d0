package com.lc.ibps.base.bo.repository;

import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.bo.model.CheckCodeVo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

/** Read access to BO definitions; single look-ups give the full definition (attributes and sub BOs). */
public interface BoDefRepository {
	BoDefPo get(String id);

	BoDefPo getByDefId(String boDefId);

	/** The main version of the code. */
	BoDefPo getByCode(String code);

	/** The given version of the code (the main one when version is null). */
	BoDefPo getByCode(String code, Integer version);

	/** Definition rows (without attributes and sub BOs). */
	List<BoDefPo> query(QueryFilter queryFilter);

	/**
	 * Counts every version of the code.
	 */
	int getVersionCountCode(String code);

	/**
	 * Returns 0 when the code has no version.
	 */
	int getMaxVersion(String code);

	/**
	 * True when a definition with another id has the code with this IS_MAIN_. A null isMain counts
	 * as "Y".
	 */
	boolean isExistsCode(String code, String isMain, String boDefId);

	/**
	 * For each code, whether another main definition already uses it.
	 */
	Map<String, Boolean> isExistsOfMap(CheckCodeVo checkCodeVo);

	/**
	 * Ids without a definition are skipped; the order follows ids.
	 */
	List<BoDefPo> findByIds(List<String> ids);

	/** type "sub": the parent BOs of boDefId; "up": its sub BOs (rows only). */
	List<BoDefPo> findById(String boDefId, String type);

	/** Writes each definition (with its sub BOs) as a JSON file into the folder. */
	void exportBo(List<String> boDefIds, String realFilePath);
}
