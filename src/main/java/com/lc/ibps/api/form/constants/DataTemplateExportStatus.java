package com.lc.ibps.api.form.constants;

/** Status of a data template export record (column STATUS_). */
public enum DataTemplateExportStatus {
	/**
	 * Stored and compared by the lower-case value, not by name().
	 */
	WAITING("waiting"), RUNNING("running"), FINISHED("finished"), ERROR("error");

	private final String value;

	DataTemplateExportStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
