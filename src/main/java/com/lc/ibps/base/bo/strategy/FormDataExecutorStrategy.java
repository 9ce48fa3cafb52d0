package com.lc.ibps.base.bo.strategy;

/** Strategy deciding how form data is executed. */
public interface FormDataExecutorStrategy {
	/**
	 * Returns true when the form data asks for online ES sync.
	 */
	boolean isOpenEsSyncOnline(String formData);
}
