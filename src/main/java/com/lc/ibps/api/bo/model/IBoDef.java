package com.lc.ibps.api.bo.model;

/** A BO definition as the relation look-ups report it. */
public interface IBoDef {
	String getId();

	String getCode();

	String getName();

	/**
	 * Versions of one BO share a code; the id tells them apart.
	 */
	Integer getVersion();
}
