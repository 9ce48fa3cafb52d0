package com.lc.ibps.form.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One transfer request (template key, ids, dynamic parameters) and its result map. */
public class DataTransferVo {
	private String key;
	private String id;
	private String dynamicParams;
	private Map<String, Object> map;

	/** Keeps the first of the entries with the same key, id and dynamic parameters. */
	public static List<DataTransferVo> removeDuplication(List<DataTransferVo> list) {
		List<DataTransferVo> result = new ArrayList<>();
		// The list must not be null. Each entry is compared with every kept one, so the cost grows
		// with the square of the size.
		for (DataTransferVo vo : list) {
			// map is not compared: entries that differ only in their result keep the first one's
			// map. Null fields match other nulls.
			if (result.stream().noneMatch(r -> Objects.equals(r.key, vo.key) && Objects.equals(r.id, vo.id)
					&& Objects.equals(r.dynamicParams, vo.dynamicParams))) {
				result.add(vo);
			}
		}
		return result;
	}

	/** Results keyed by template key, then by id. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toObject(List<DataTransferVo> list) {
		Map<String, Object> result = new LinkedHashMap<>();
		// A null list gives an empty map.
		if (list != null) {
			// dynamicParams is not part of the key, so a later entry with the same key and id
			// replaces the earlier map.
			for (DataTransferVo vo : list) {
				((Map<String, Object>) result.computeIfAbsent(vo.key, k -> new LinkedHashMap<String, Object>()))
						.put(vo.id, vo.map);
			}
		}
		return result;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDynamicParams() {
		return dynamicParams;
	}

	public void setDynamicParams(String dynamicParams) {
		this.dynamicParams = dynamicParams;
	}

	public Map<String, Object> getMap() {
		return map;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
