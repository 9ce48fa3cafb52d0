package com.lc.ibps.api.bo.constants;

/** State of a BO definition: NEW until its physical table is created. */
public enum BoState {
	/**
	 * The values are what STATE_ holds; CREATED is set once the physical table exists.
	 */
	NEW("new"), CREATED("created");

	private final String value;

	BoState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
