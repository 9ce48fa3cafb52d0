package com.lc.ibps.form.validation;

import java.util.Map;

/** Shared maps holding the running export tasks (id -> enqueue time). */
public interface IExportDataConcurrentCollectionManager {
	<K, V> Map<K, V> getMap(String name);
}
