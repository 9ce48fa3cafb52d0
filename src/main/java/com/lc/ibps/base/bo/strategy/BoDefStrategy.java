package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

/** Turns a BO definition into text of one format. */
public interface BoDefStrategy {
	/**
	 * Returns the definition written as text in the strategy's format.
	 */
	String load(BoDefPo po);
}
