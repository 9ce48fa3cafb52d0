/*
 * Describes a BO definition, its attributes and nested sub BOs, and derives storage names from it.
 * getTblName falls back to the configured prefix plus the code. The MongoDB pair and BoTablePo
 * build on getTblName, so changing the code or prefix moves them all. Example: T_ORDER gives the
 * collections T_ORDER and T_ORDER_SYNC. Derived getters are JsonIgnore, so they are not written
 * into the definition JSON.
 */
package com.lc.ibps.base.bo.persistence.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lc.ibps.api.bo.model.IBoDef;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.optional.Pair;

/** A BO definition. Table: getTblName() = tblName, default business.table.profix (T_) + CODE upper case; key column ID_ (getPkAttr, data key "id"); a sub BO's table also has PARENT_ID_; one column per attribute (BoAttributePo.getFieldName()). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BoDefPo implements IBoDef {
	/**
	 * Column names of the row key and of the link to the parent row. BoDefBuilder skips both when
	 * it turns table columns into attributes, so table-derived attributes never include them.
	 */
	public static final String PK_COLUMN = "ID_", FK_COLUMN = "PARENT_ID_";
	private String id, code, name, typeId, isMain, state, dsAlias, dsName, tblName, createBy, data, saveType;
	private Integer version, versionCount, relativeMs;
	private boolean mongodbStorage, delayed, async, relative;
	private Date createTime;
	/**
	 * Both lists start empty, and their setters turn null into an empty list, so getAttrList and
	 * getSubDefList never return null.
	 */
	private List<BoAttributePo> attrList = new ArrayList<>();
	private List<BoDefPo> subDefList = new ArrayList<>();

	public String getTblName() {
		if (tblName != null && !tblName.trim().isEmpty()) {
			return tblName;
		}
		// Example: code order with the default prefix gives T_ORDER. A whitespace-only tblName
		// also falls back.
		return code == null ? null : AppUtil.getProperty("business.table.profix", "T_", true) + code.toUpperCase();
	}

	/** Key of the data object's primary key in the data JSON. */
	@JsonIgnore
	public String getPk() { return "id"; }
	/**
	 * Built fresh on each call with code id, column ID_, type varchar and length 64. It is not
	 * part of attrList.
	 */
	@JsonIgnore
	public BoAttributePo getPkAttr() { return new BoAttributePo("id", PK_COLUMN, "varchar", 64); }
	/** MongoDB storage: (collection of the objects, collection of the sync cache). */
	@JsonIgnore
	public Pair<String, String> getMongodbCollectionNamePair() { return new Pair<>(getTblName(), getTblName() + "_SYNC"); }
	/** (relative-time mode on, message TTL in ms). */
	@JsonIgnore
	public Pair<Boolean, Integer> isRelativeTime() { return new Pair<>(relative, relativeMs == null ? 0 : relativeMs); }
	public void setTblName(String tblName) { this.tblName = tblName; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getTypeId() { return typeId; }
	public void setTypeId(String typeId) { this.typeId = typeId; }
	public String getIsMain() { return isMain; }
	public void setIsMain(String isMain) { this.isMain = isMain; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getDsAlias() { return dsAlias; }
	public void setDsAlias(String dsAlias) { this.dsAlias = dsAlias; }
	public String getDsName() { return dsName; }
	public void setDsName(String dsName) { this.dsName = dsName; }
	public String getCreateBy() { return createBy; }
	public void setCreateBy(String createBy) { this.createBy = createBy; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	/**
	 * saveType is set by BoDefBuilder.build from its caller and kept out of JSON output, so it
	 * does not travel with the definition.
	 */
	@JsonIgnore
	public String getSaveType() { return saveType; }
	public void setSaveType(String saveType) { this.saveType = saveType; }
	public Integer getVersion() { return version; }
	public void setVersion(Integer version) { this.version = version; }
	public Integer getVersionCount() { return versionCount; }
	public void setVersionCount(Integer versionCount) { this.versionCount = versionCount; }
	public Integer getRelativeMs() { return relativeMs; }
	public void setRelativeMs(Integer relativeMs) { this.relativeMs = relativeMs; }
	public boolean isMongodbStorage() { return mongodbStorage; }
	public void setMongodbStorage(boolean mongodbStorage) { this.mongodbStorage = mongodbStorage; }
	public boolean isDelayed() { return delayed; }
	public void setDelayed(boolean delayed) { this.delayed = delayed; }
	public boolean isAsync() { return async; }
	public void setAsync(boolean async) { this.async = async; }
	public boolean isRelative() { return relative; }
	public void setRelative(boolean relative) { this.relative = relative; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public List<BoAttributePo> getAttrList() { return attrList; }
	public void setAttrList(List<BoAttributePo> attrList) { this.attrList = attrList == null ? new ArrayList<>() : attrList; }
	public List<BoDefPo> getSubDefList() { return subDefList; }
	public void setSubDefList(List<BoDefPo> subDefList) { this.subDefList = subDefList == null ? new ArrayList<>() : subDefList; }
}
