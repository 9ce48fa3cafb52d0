package com.lc.ibps.form.validation.configure;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.lc.ibps.form.validation.IExportDataConcurrentCollectionManager;
import com.lc.ibps.form.validation.impl.RedisExportDataConcurrentCollectionManager;

/** Redisson client on spring.redis.host/port and the Redis map of running export tasks. */
@Configuration
public class RedisExportDataConcurrentCollectionManagerConfiguration {
	private static final String KEY = "ibps:form:data:template:export:tasks";

	public static String getRedissonKey() {
		return KEY;
	}

	public static String createRedissonKey(String id) {
		// The entry key is the task id unchanged.
		return id;
	}

	/**
	 * shutdown runs when the context closes, releasing the client.
	 */
	@Bean(destroyMethod = "shutdown")
	@ConditionalOnMissingBean
	public RedissonClient redissonClient(@Value("${spring.redis.host:127.0.0.1}") String host, @Value("${spring.redis.port:6379}") int port) {
		Config config = new Config();
		config.useSingleServer().setAddress("redis://" + host + ":" + port);
		return Redisson.create(config);
	}

	@Bean
	public IExportDataConcurrentCollectionManager exportDataConcurrentCollectionManager(RedissonClient redissonClient) {
		return new RedisExportDataConcurrentCollectionManager(redissonClient);
	}
}
