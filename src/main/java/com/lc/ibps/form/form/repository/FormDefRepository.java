package com.lc.ibps.form.form.repository;

import java.util.List;

import com.lc.ibps.form.form.persistence.entity.FormBoPo;
import com.lc.ibps.form.form.persistence.entity.FormDefPo;

/** Read access to form definitions and their BO bindings. */
public interface FormDefRepository {
	/**
	 * Null when no form has the key.
	 */
	FormDefPo getByFormKey(String formKey);

	FormBoPo getFormBoByFormKey(String formKey);

	/**
	 * Empty list for null or no ids.
	 */
	List<FormDefPo> findByBoIds(String... boIds);
}
