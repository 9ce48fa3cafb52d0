package com.lc.ibps.api.form.model;

/** A form definition as the relation look-ups report it. */
public interface IFormDef {
	/**
	 * The key identifies the form; the name is only its label.
	 */
	String getKey();

	String getName();
}
