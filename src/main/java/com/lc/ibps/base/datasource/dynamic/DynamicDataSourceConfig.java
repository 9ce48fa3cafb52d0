/*
 * Builds the primary DataSource as a routing source whose lookup key is the alias DbContextHolder
 * holds for the calling thread; the only registered target is one Hikari pool built from the
 * spring.datasource properties.
 */
package com.lc.ibps.base.datasource.dynamic;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import com.zaxxer.hikari.HikariDataSource;

/** The primary DataSource: routes by DbContextHolder's alias; default target is spring.datasource.* (Hikari). */
@Configuration
public class DynamicDataSourceConfig {

	@Bean
	@Primary
	public DataSource dataSource(DataSourceProperties properties) {
		HikariDataSource def = properties.initializeDataSourceBuilder().type(HikariDataSource.class).build();
		AbstractRoutingDataSource routing = new AbstractRoutingDataSource() {
			@Override
			protected Object determineCurrentLookupKey() {
				// When no alias is set on the thread this returns null, which selects the default
				// target.
				return DbContextHolder.getDataSource();
			}
		};
		Map<Object, Object> targets = new HashMap<>();
		targets.put(DataSourceUtil.getDefaultDsAlias(), def);
		routing.setTargetDataSources(targets);
		// With the routing source's default lenient fallback, both a null alias and an alias
		// missing from the map reach this pool.
		routing.setDefaultTargetDataSource(def);
		return routing;
	}
}
