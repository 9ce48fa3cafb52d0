/*
 * Hands out Redis-backed maps by name through Redisson, so every instance using the same name and
 * server sees the same entries.
 */
package com.lc.ibps.form.validation.impl;

import java.util.Map;

import org.redisson.api.RedissonClient;

import com.lc.ibps.form.validation.IExportDataConcurrentCollectionManager;

/** Export task maps kept in Redis as Redisson RMaps. */
public class RedisExportDataConcurrentCollectionManager implements IExportDataConcurrentCollectionManager {
	private final RedissonClient redisson;

	public RedisExportDataConcurrentCollectionManager(RedissonClient redisson) {
		this.redisson = redisson;
	}

	@Override
	public <K, V> Map<K, V> getMap(String name) {
		// Entries written to the returned RMap go to Redis.
		return redisson.getMap(name);
	}
}
