/*
 * Emptiness checks over text, collections, maps and arrays, and a deep copy that rebuilds
 * collections and maps element by element. Other objects are copied by a Jackson conversion.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Emptiness checks and deep copy. */
public final class BeanUtils {
	private BeanUtils() {
	}

	/** null, blank text, empty collection/map/array. */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			// Whitespace-only text counts as empty, so "  " is empty.
			return o.toString().trim().isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Any other object is non-empty unless it is a zero-length array. The number 0 is not
		// empty.
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/** Deep copy: collections and maps element by element, beans through Jackson, values as they are. */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T source) {
		if (source == null || source instanceof CharSequence || source instanceof Number || source instanceof Boolean
				|| source instanceof Enum) {
			// Immutable values are returned as they are.
			return source;
		}
		if (source instanceof Collection) {
			// Any collection, a Set included, comes back as an ArrayList.
			List<Object> l = new ArrayList<>();
			((Collection<?>) source).forEach(e -> l.add(copy(e)));
			return (T) l;
		}
		if (source instanceof Map) {
			// Keys are kept as they are, and values are copied in iteration order into a
			// LinkedHashMap.
			Map<Object, Object> m = new LinkedHashMap<>();
			((Map<?, ?>) source).forEach((k, v) -> m.put(k, copy(v)));
			return (T) m;
		}
		// A bean is converted by Jackson into a new instance of its own class, so the class must
		// be convertible by Jackson.
		return (T) JacksonUtil.getMapper().convertValue(source, source.getClass());
	}
}
