package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.bo.constants.DataFormat;
import com.lc.ibps.base.core.util.JacksonUtil;

/** Gives the BoDefStrategy of a data format. */
public class BoDefStrategyFactory {
	public static BoDefStrategy get(DataFormat format) {
		// Every format gets the same strategy, which writes the definition as JSON.
		return po -> JacksonUtil.toJsonString(po);
	}
}
