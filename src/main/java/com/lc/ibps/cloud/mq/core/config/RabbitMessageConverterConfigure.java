/*
 * Registers one Spring bean that converts RabbitMQ messages to and from JSON.
 */
package com.lc.ibps.cloud.mq.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** JSON message converter shared by Boot's RabbitTemplate and listener container factory. */
@Configuration
public class RabbitMessageConverterConfigure {
	@Bean
	public MessageConverter rabbitJsonMessageConverter(ObjectMapper objectMapper) {
		// Reuses the application's ObjectMapper. The package argument limits which class names
		// carried in message headers may be instantiated when a message is read.
		return new Jackson2JsonMessageConverter(objectMapper, "com.lc.ibps.base.bo.model");
	}
}
