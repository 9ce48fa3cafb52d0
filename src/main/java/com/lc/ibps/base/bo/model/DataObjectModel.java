/*
 * Holds one data object whose payload is kept only as a JSON string. dataMap() parses it into a
 * fresh ordered map, and dataMap(map) serialises a map back over it. Every get reparses the string
 * and every set replaces it. Edits to a map returned by dataMap() have no effect until it is
 * written back. The other fields carry the context of a save, such as user, tenant, mode and
 * timestamp.
 */
package com.lc.ibps.base.bo.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/** A BO data object: its definition, the data as JSON (sub BO rows as lists under the sub BO code) and the save context. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataObjectModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id, key, data, newData, formOptions, saveMode, operationMode, curUserId, curAccount, tenantId, optIp;
	private Object item, pageVersion;
	private Long timestamp;
	private BoDefPo boDef;

	public DataObjectModel() {
	}

	public DataObjectModel(BoDefPo boDef, String data) {
		this.boDef = boDef;
		this.data = data;
	}

	/** The data as a mutable map (a copy; write back with setDataMap). */
	@SuppressWarnings("unchecked")
	public Map<String, Object> dataMap() {
		// A null or blank payload gives an empty map rather than a parse error, so set() on a new
		// object starts from nothing.
		if (StringUtil.isBlank(data)) {
			return new LinkedHashMap<>();
		}
		try {
			// LinkedHashMap keeps the JSON key order, so a round trip through dataMap(map) keeps
			// the field order.
			return JacksonUtil.getMapper().readValue(data, LinkedHashMap.class);
		} catch (Exception e) {
			// Malformed JSON is rethrown unchecked, so get and set also throw on a bad payload.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public void dataMap(Map<String, Object> map) {
		this.data = JacksonUtil.toJsonString(map);
	}

	public Object get(String name) {
		return dataMap().get(name);
	}

	/**
	 * Each call parses, changes one key and reserialises the whole payload; to change many fields,
	 * take dataMap() once and write it back once.
	 */
	public void set(String name, Object value) {
		Map<String, Object> map = dataMap();
		map.put(name, value);
		dataMap(map);
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public String getNewData() { return newData; }
	public void setNewData(String newData) { this.newData = newData; }
	public String getFormOptions() { return formOptions; }
	public void setFormOptions(String formOptions) { this.formOptions = formOptions; }
	public String getSaveMode() { return saveMode; }
	public void setSaveMode(String saveMode) { this.saveMode = saveMode; }
	public String getOperationMode() { return operationMode; }
	public void setOperationMode(String operationMode) { this.operationMode = operationMode; }
	public String getCurUserId() { return curUserId; }
	public void setCurUserId(String curUserId) { this.curUserId = curUserId; }
	public String getCurAccount() { return curAccount; }
	public void setCurAccount(String curAccount) { this.curAccount = curAccount; }
	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public String getOptIp() { return optIp; }
	public void setOptIp(String optIp) { this.optIp = optIp; }
	public Object getItem() { return item; }
	public void setItem(Object item) { this.item = item; }
	public Object getPageVersion() { return pageVersion; }
	public void setPageVersion(Object pageVersion) { this.pageVersion = pageVersion; }
	public Long getTimestamp() { return timestamp; }
	public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
	public BoDefPo getBoDef() { return boDef; }
	public void setBoDef(BoDefPo boDef) { this.boDef = boDef; }
}
