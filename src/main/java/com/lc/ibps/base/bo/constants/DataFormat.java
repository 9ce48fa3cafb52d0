package com.lc.ibps.base.bo.constants;

/** Serialisation formats of a BO definition. */
public enum DataFormat {
	/**
	 * The only format, so BO definitions move as JSON.
	 */
	JACKSON
}
