/*
 * Binds three declaration flags from configuration; any property left unset keeps its field
 * default.
 */
package com.lc.ibps.cloud.mq.core.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** RabbitMQ declaration flags (com.lc.ibps.mq.rabbit.*), used when exchanges and queues are declared. */
@Component
@ConfigurationProperties(prefix = "com.lc.ibps.mq.rabbit")
public class RabbitConfigure {
	/**
	 * By default queues and exchanges are durable and survive a broker restart, are not exclusive
	 * to one connection, and are not auto-deleted.
	 */
	private boolean durable = true;
	private boolean exclusive = false;
	private boolean autoDelete = false;

	public boolean isDurable() {
		return durable;
	}

	public void setDurable(boolean durable) {
		this.durable = durable;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}

	public boolean isAutoDelete() {
		return autoDelete;
	}

	public void setAutoDelete(boolean autoDelete) {
		this.autoDelete = autoDelete;
	}
}
