/*
 * Bean for one data template that keeps its templates JSON text and a lazily parsed list of
 * template entries in step. getTplList parses the text on first use, getTemplates writes the list
 * back to text before answering, and setTemplates drops the list so it is parsed again next time.
 * Unknown properties are ignored when Jackson reads it.
 */
package com.lc.ibps.form.data.persistence.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/** A data template: a list/tree/dialog view over a dataset; attrs, dialogs and templates are JSON text. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataTemplatePo {
	private String id;
	private String key;
	private String name;
	private String type;
	private String showType;
	private String datasetKey;
	private String typeId;
	private String unique;
	private String uniqueField;
	private String attrs;
	private String dialogs;
	private String templates;
	private String createBy;
	private Date createTime;
	private String updateBy;
	private Date updateTime;
	/**
	 * Filled in by callers; toMap prefers it over a look-up by datasetKey.
	 */
	private DatasetPo datasetPo;
	/**
	 * Parsed view of templates; null means not yet parsed or invalidated by setTemplates.
	 */
	private List<DataTemplateTplPo> tplList;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getShowType() { return showType; }
	public void setShowType(String showType) { this.showType = showType; }
	public String getDatasetKey() { return datasetKey; }
	public void setDatasetKey(String datasetKey) { this.datasetKey = datasetKey; }
	public String getTypeId() { return typeId; }
	public void setTypeId(String typeId) { this.typeId = typeId; }
	public String getUnique() { return unique; }
	public void setUnique(String unique) { this.unique = unique; }
	public String getUniqueField() { return uniqueField; }
	public void setUniqueField(String uniqueField) { this.uniqueField = uniqueField; }
	public String getAttrs() { return attrs; }
	public void setAttrs(String attrs) { this.attrs = attrs; }
	public String getDialogs() { return dialogs; }
	public void setDialogs(String dialogs) { this.dialogs = dialogs; }
	/**
	 * Syncing first means edits made through getTplList show in every read, including Jackson
	 * serialization; if the list was never loaded the stored text is returned as is.
	 */
	public String getTemplates() { syncTemplates(); return templates; }
	/**
	 * Clearing the cache makes the next getTplList parse the new text, so list objects obtained
	 * earlier no longer affect it.
	 */
	public void setTemplates(String templates) { this.templates = templates; tplList = null; }
	public String getCreateBy() { return createBy; }
	public void setCreateBy(String createBy) { this.createBy = createBy; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public String getUpdateBy() { return updateBy; }
	public void setUpdateBy(String updateBy) { this.updateBy = updateBy; }
	public Date getUpdateTime() { return updateTime; }
	public void setUpdateTime(Date updateTime) { this.updateTime = updateTime; }
	public DatasetPo getDatasetPo() { return datasetPo; }
	public void setDatasetPo(DatasetPo datasetPo) { this.datasetPo = datasetPo; }

	/** The templates JSON as objects; changes made on them show in getTemplates(). */
	@JsonIgnore
	public List<DataTemplateTplPo> getTplList() {
		if (tplList == null) {
			// Blank text gives an empty list; entries added to it are written into templates on
			// the next getTemplates.
			tplList = StringUtil.isBlank(templates) ? new ArrayList<>() : JacksonUtil.getDTOList(templates, DataTemplateTplPo.class);
		}
		return tplList;
	}

	public void syncTemplates() {
		if (tplList != null) {
			// The text is replaced by the list's JSON, so its layout and key order follow the
			// parsed entries.
			templates = JacksonUtil.toJsonString(tplList);
		}
	}

	public String toJsonString() {
		// Serialization goes through the getters, so templates is synced first, while tplList is
		// skipped by @JsonIgnore.
		return JacksonUtil.toJsonString(this);
	}
}
