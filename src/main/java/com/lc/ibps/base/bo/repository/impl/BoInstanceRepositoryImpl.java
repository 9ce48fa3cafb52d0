/*
 * Builds in-memory data objects for a BO definition and reads stored ones back. A fresh object
 * gets a map with the primary key and every attribute set to null and every sub BO set to an empty
 * list, and the given JSON is laid over that map. Stored objects come from the helper's row read.
 * Sub objects are the values kept under a sub BO's code, and each gets that sub definition and its
 * primary key as id.
 */
package com.lc.ibps.base.bo.repository.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/** Data objects: built from a definition and JSON, read from the BO tables, sub objects under a sub BO code. */
@Repository
public class BoInstanceRepositoryImpl implements BoInstanceRepository {
	/**
	 * Injected through the setter below. It resolves definitions by code and version and reads
	 * stored rows.
	 */
	private BoInstaneHelper helper;

	@Autowired
	public void setHelper(BoInstaneHelper helper) {
		this.helper = helper;
	}

	/** Every attribute (null) and every sub BO (empty list), with the given JSON object merged over. */
	static Map<String, Object> empty(BoDefPo def, String data) {
		// Placeholders go in first so the LinkedHashMap keeps definition order: key, attributes,
		// then sub BOs. The parsed data then replaces them, and a replaced key keeps its place.
		// With pk id, attr name, sub items and data {"name":"a"}, the result is {id=null, name=a,
		// items=[]}.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(BoInstaneHelper.pkCode(def), null);
		BoInstaneHelper.attrs(def).forEach(a -> map.put(a.getCode(), null));
		BoInstaneHelper.subs(def).forEach(s -> map.put(s.getCode(), new ArrayList<>()));
		map.putAll(new DataObjectModel(def, data).dataMap());
		return map;
	}

	/**
	 * The model is built without JSON and then given the prepared map. Its id is the map's value
	 * under the definition's primary key code, turned to text by the helper, so it is null for a
	 * new object.
	 */
	private static DataObjectModel model(BoDefPo def, Map<String, Object> data) {
		DataObjectModel m = new DataObjectModel(def, null);
		m.dataMap(data);
		m.setId(BoInstaneHelper.str(data.get(BoInstaneHelper.pkCode(def))));
		return m;
	}

	@Override
	public DataObjectModel getDataObjectModelByCode(String boCode, Integer boVersion) {
		return getDataObjectModelByCode(boCode, boVersion, null);
	}

	@Override
	public DataObjectModel getDataObjectModelByCode(String boCode, Integer boVersion, String data) {
		// Resolves the definition by code and version, then builds it like
		// getDataObjectModelByBoDef.
		return getDataObjectModelByBoDef(helper.def(boCode, boVersion), data);
	}

	@Override
	public DataObjectModel getDataObjectModelByBoDef(BoDefPo boDef, String data) {
		return model(boDef, empty(boDef, data));
	}

	@Override
	public void mergeDataObjectModel(DataObjectModel model, String newData) {
		// The new JSON is parsed without a definition, and each of its keys replaces the old
		// value. The merged map is then set back on the model.
		Map<String, Object> map = model.dataMap();
		map.putAll(new DataObjectModel(null, newData).dataMap());
		model.dataMap(map);
	}

	@Override
	public DataObjectModel getDataObjectModel(String saveMode, String bizId, String boCode, Integer boVersion) {
		return getDataObjectModelWithFilter(saveMode, bizId, boCode, boVersion, null);
	}

	@Override
	public DataObjectModel getDataObjectModelWithFilter(String saveMode, String bizId, String boCode, Integer boVersion,
			Map<String, Object> extend) {
		// A blank business id gives null without any read.
		if (StringUtil.isBlank(bizId)) {
			return null;
		}
		BoDefPo def = helper.def(boCode, boVersion);
		// extend is passed on to the helper as an extra filter. A null row means nothing matched,
		// and the caller gets null.
		Map<String, Object> row = helper.read(def, bizId, extend);
		if (row == null) {
			return null;
		}
		DataObjectModel m = model(def, row);
		// Only loaded objects carry a save mode.
		m.setSaveMode(saveMode);
		return m;
	}

	/**
	 * Linear search of the sub BOs by code. It returns null when the key names no sub BO.
	 */
	private static BoDefPo sub(DataObjectModel model, String key) {
		for (BoDefPo s : BoInstaneHelper.subs(model.getBoDef())) {
			if (s.getCode().equals(key)) {
				return s;
			}
		}
		return null;
	}

	@Override
	public DataObjectModel getDataObjectModel(DataObjectModel model, String key) {
		List<DataObjectModel> list = getDataObjectModels(model, key);
		// Returns the first sub object, or null when the key holds none.
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<DataObjectModel> getDataObjectModels(DataObjectModel model, String key) {
		List<DataObjectModel> list = new ArrayList<>();
		Object v = model.get(key);
		BoDefPo def = sub(model, key);
		// A list gives one model per element, a single map gives one model, and anything else,
		// null included, gives none.
		for (Object o : v instanceof List ? (List<Object>) v : v instanceof Map ? List.of(v) : List.of()) {
			DataObjectModel m = new DataObjectModel(def, JacksonUtil.toJsonString(o));
			// An id is set only when the key matched a sub definition and the element is a map. It
			// is read from that sub's primary key code.
			m.setId(def == null || !(o instanceof Map) ? null : BoInstaneHelper.str(((Map<String, Object>) o).get(BoInstaneHelper.pkCode(def))));
			list.add(m);
		}
		return list;
	}

	@Override
	public DataObjectModel createSubDataObjectModel(BoDefPo subBoDef, String data) {
		return getDataObjectModelByBoDef(subBoDef, data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void putDataObjectModel(DataObjectModel model, String key, Object item) {
		// A String is parsed as JSON, and a map whose "data" value is a String is parsed from that
		// value. A DataObjectModel gives its data map, and any other value is added as it is.
		Object row = item;
		if (item instanceof String) {
			row = new DataObjectModel(null, (String) item).dataMap();
		} else if (item instanceof Map && ((Map<String, Object>) item).get("data") instanceof String) {
			row = new DataObjectModel(null, (String) ((Map<String, Object>) item).get("data")).dataMap();
		} else if (item instanceof DataObjectModel) {
			row = ((DataObjectModel) item).dataMap();
		}
		Map<String, Object> map = model.dataMap();
		Object v = map.get(key);
		// A value under the key that is not a list is replaced by a new list holding only this
		// row.
		List<Object> list = v instanceof List ? (List<Object>) v : new ArrayList<>();
		list.add(row);
		map.put(key, list);
		model.dataMap(map);
	}
}
