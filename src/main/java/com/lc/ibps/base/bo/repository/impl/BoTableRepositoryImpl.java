/*
 * Resolves a BO definition to its stored form through the helper and wraps it in a BoTablePo that
 * carries its storage names.
 */
package com.lc.ibps.base.bo.repository.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoTableRepository;

/** Storage names of a BO, from its stored definition. */
@Repository
public class BoTableRepositoryImpl implements BoTableRepository {
	private BoInstaneHelper helper;

	@Autowired
	public void setHelper(BoInstaneHelper helper) {
		this.helper = helper;
	}

	@Override
	public BoTablePo convertBoTable(BoDefPo boDef) {
		// The passed definition is looked up again through the helper rather than used as given.
		BoDefPo def = helper.def(boDef);
		return new BoTablePo(def);
	}
}
