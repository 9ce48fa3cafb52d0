/*
 * JSON conversion over one shared ObjectMapper. It ignores unknown properties and writes empty
 * beans without failing. Null, whitespace or "null" input gives null, an empty map or an empty
 * list. Parse and write errors become a BaseException with the ERROR state. The probe methods
 * isJson, isJsonObject and getString never throw.
 */
package com.lc.ibps.base.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/** JSON helpers over one ObjectMapper; no checked exceptions. Blank/"null" JSON gives an empty map/list. */
public final class JacksonUtil {
	/**
	 * Shared by all callers and configured once, so changing it through getMapper affects every
	 * method here.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	private JacksonUtil() {
	}

	public static ObjectMapper getMapper() {
		return MAPPER;
	}

	private static boolean blank(String json) {
		// Covers null, whitespace only and the literal null with spaces around it.
		return json == null || json.isBlank() || "null".equals(json.trim());
	}

	private static BaseException fail(Exception e) {
		// The original exception is kept as the cause.
		return new BaseException(StateEnum.ERROR.getCode(), "JSON处理失败: " + e.getMessage(), e);
	}

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public static JsonNode toTree(String json) {
		try {
			// Blank input gives null, not an empty node.
			return blank(json) ? null : MAPPER.readTree(json);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	/** A JSON text, a Map or a bean as a Map. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(Object json) {
		try {
			// Blank input gives a new empty map each call.
			if (json == null || json instanceof String && blank((String) json)) {
				return new LinkedHashMap<>();
			}
			if (json instanceof String) {
				return MAPPER.readValue((String) json, LinkedHashMap.class);
			}
			// A Map argument is returned as the same instance, not copied.
			return json instanceof Map ? (Map<String, Object>) json : MAPPER.convertValue(json, LinkedHashMap.class);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	/** As toMap, and every string value holding a JSON object or array is parsed too, at any depth. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMapRecursion(String json) {
		// {"a":"{\"b\":\"[1]\"}"} gives {a={b=[1]}}.
		return (Map<String, Object>) parseNested(toMap(json));
	}

	@SuppressWarnings("unchecked")
	private static Object parseNested(Object v) {
		// Only text that parses to an object or array is replaced. "12" stays a string.
		JsonNode n = v instanceof String ? node((String) v) : null;
		if (n != null && n.isContainerNode()) {
			return parseNested(MAPPER.convertValue(n, Object.class));
		}
		// Maps and lists are rewritten in place, so they must be mutable.
		if (v instanceof Map) {
			((Map<String, Object>) v).replaceAll((k, x) -> parseNested(x));
		} else if (v instanceof List) {
			((List<Object>) v).replaceAll(JacksonUtil::parseNested);
		}
		return v;
	}

	public static boolean isJson(String s) {
		JsonNode n = node(s);
		return n != null && n.isContainerNode();
	}

	public static boolean isJsonObject(String s) {
		JsonNode n = node(s);
		return n != null && n.isObject();
	}

	/**
	 * Parse errors are swallowed and give null.
	 */
	private static JsonNode node(String s) {
		try {
			return blank(s) ? null : MAPPER.readTree(s);
		} catch (Exception e) {
			return null;
		}
	}

	/** Text of a top-level field; null when absent or not JSON. */
	public static String getString(String json, String key) {
		JsonNode n = node(json);
		JsonNode v = n == null ? null : n.get(key);
		// Plain values give their text, and objects or arrays give their JSON.
		// getString("{\"a\":{\"b\":1}}","a") returns {"b":1}.
		return v == null || v.isNull() ? null : v.isValueNode() ? v.asText() : v.toString();
	}

	public static <T> T getDTO(String json, Class<T> clazz) {
		try {
			// Blank input gives null.
			return blank(json) ? null : MAPPER.readValue(json, clazz);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public static <T> List<T> getDTOList(String json, Class<T> clazz) {
		try {
			// Blank input gives a new empty list.
			return blank(json) ? new ArrayList<>()
					: MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
		} catch (Exception e) {
			throw fail(e);
		}
	}

	@SuppressWarnings("rawtypes")
	public static List<Map> getDTOList(String json) {
		return getDTOList(json, Map.class);
	}
}
