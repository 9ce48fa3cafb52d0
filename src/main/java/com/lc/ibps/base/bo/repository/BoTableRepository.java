package com.lc.ibps.base.bo.repository;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;

/** Storage names (table, MongoDB collections) of a BO. */
public interface BoTableRepository {
	BoTablePo convertBoTable(BoDefPo boDef);
}
