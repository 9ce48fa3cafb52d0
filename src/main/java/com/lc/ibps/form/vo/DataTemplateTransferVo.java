package com.lc.ibps.form.vo;

import java.util.List;

/** Request of transferByIds: a template key, the key column (optional) and the ids. */
public class DataTemplateTransferVo {
	private String templateKey;
	/**
	 * Optional key column of the rows named by ids.
	 */
	private String pkKey;
	/**
	 * The list is kept as given, not copied.
	 */
	private List<String> ids;

	public String getTemplateKey() {
		return templateKey;
	}

	public void setTemplateKey(String templateKey) {
		this.templateKey = templateKey;
	}

	public String getPkKey() {
		return pkKey;
	}

	public void setPkKey(String pkKey) {
		this.pkKey = pkKey;
	}

	public List<String> getIds() {
		return ids;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}
}
