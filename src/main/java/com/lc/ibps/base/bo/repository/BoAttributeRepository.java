/*
 * Looks up one attribute by its id, or all attributes of a definition by its id.
 */
package com.lc.ibps.base.bo.repository;

import java.util.List;

import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;

/** Read access to BO attributes. */
public interface BoAttributeRepository {
	BoAttributePo get(String id);

	List<BoAttributePo> findByDefId(String defId);
}
