package com.lc.ibps.form.data.persistence.vo;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;

/** A data template together with the templates its dialogs and compose lists refer to. */
public class DataTemplateVo extends DataTemplatePo {
	/**
	 * Starts empty, so it is null only if set to null.
	 */
	private List<DataTemplatePo> refs = new ArrayList<>();

	public List<DataTemplatePo> getRefs() { return refs; }
	public void setRefs(List<DataTemplatePo> refs) { this.refs = refs; }
}
