/*
 * Declares the RabbitMQ topology for business-data sync and registers the producer, consumer and
 * handler beans. The first channel declares a fanout exchange and queue that dead-letter into a
 * second, "delayed" fanout exchange. The consumer's queue is bound to that delayed exchange, so a
 * message reaches the consumer only after it leaves the first queue by dead-lettering. Both
 * channel beans swallow setup errors and may therefore be null.
 */
package com.lc.ibps.form.mq.config;

import com.google.common.collect.Maps;
import com.lc.ibps.cloud.mq.core.properties.RabbitConfigure;
import com.lc.ibps.form.mq.consumer.RabbitBusinessDataSyncQueueConsumer;
import com.lc.ibps.form.mq.handler.BusinessDataSyncHandler;
import com.lc.ibps.form.mq.producer.RabbitDataSyncQueueProducer;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 数据同步 rabbitmq 配置
 *
 */
@Configuration
public class RabbitDataSyncConfigure {

	private static final Logger logger = LoggerFactory.getLogger(RabbitDataSyncConfigure.class);
	
	/**
	 * Each call opens a new connection from the factory and creates a non-transactional channel on
	 * it, which is then returned as the bean.
	 */
	@Bean(name="dataSyncChannel")
	public Channel dataSyncChannel(ConnectionFactory connectionFactory, RabbitConfigure rabbitConfigure){
		// Stays null if the connection or channel cannot be created; the catch below only logs, so
		// the bean itself can be null.
		Channel channel = null;
		try {
			if(logger.isDebugEnabled()){
				logger.debug("Data sync channel initial.");
			}
			// The exchange and the queue share one argument map, and the queue's dead-letter
			// settings send any message rejected or expired from this queue on to the delayed
			// exchange.
			channel = connectionFactory.createConnection().createChannel(false);
			
			// 初始化交换机
			channel.exchangeDeclare("ibps.exchange.biz.data.sync.fanout", BuiltinExchangeType.FANOUT, rabbitConfigure.isDurable(), rabbitConfigure.isAutoDelete(), createArgs());//创建广播交换机
			// 初始化队列
			channel.queueDeclare("ibps.queue.biz.data.sync.fanout", rabbitConfigure.isDurable(), rabbitConfigure.isExclusive(), rabbitConfigure.isAutoDelete(), createArgs());//声明广播队列
			// 绑定交换机和队列
			channel.queueBind("ibps.queue.biz.data.sync.fanout", "ibps.exchange.biz.data.sync.fanout", "ibps.routing.key.biz.data.sync.fanout");
		} catch (Exception e) {
			// If a later declare fails, the channel created so far is still returned and the
			// topology is only partly declared.
			logger.error("RabbitMQ initial failed:",e);
		}
		return channel;
	}
	
	/**
	 * 延时队列交换机声明
	 * @param connectionFactory
	 * @param rabbitConfigure
	 * @return
	 */
	@Bean(name="dataSyncDelayedChannel")
	public Channel dataSyncDelayedChannel(ConnectionFactory connectionFactory, RabbitConfigure rabbitConfigure){
		// Only the exchange is declared here; the consumer's @QueueBinding declares and binds its
		// own queue to this exchange.
		Channel channel = null;
		try {
			if(logger.isDebugEnabled()){
				logger.debug("Data sync delayed channel initial.");
			}
			channel = connectionFactory.createConnection().createChannel(false);
			// 初始化交换机
			channel.exchangeDeclare("ibps.exchange.biz.data.sync.delayed.fanout", BuiltinExchangeType.FANOUT, rabbitConfigure.isDurable(), rabbitConfigure.isAutoDelete(), null);//创建广播交换机
		} catch (Exception e) {
			logger.error("RabbitMQ initial failed:",e);
		}
		return channel;
	}
	
	/**
	 * Builds a fresh map on each call, so the exchange and the queue never share one mutable
	 * instance.
	 */
	private Map<String,Object> createArgs() {
		Map<String,Object> args = Maps.newHashMap();
		args.put("x-dead-letter-exchange", "ibps.exchange.biz.data.sync.delayed.fanout");
		args.put("x-dead-letter-routing-key", "ibps.routing.key.biz.data.sync.delayed.fanout");
		// Lets the queue order messages by priorities 0 to 15; messages without a priority count
		// as 0.
		args.put("x-max-priority", 15);
        return args;
    }
	
	@Bean
	public RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer() {
		return new RabbitDataSyncQueueProducer();
	}
	
	@Bean
	public RabbitBusinessDataSyncQueueConsumer rabbitBusinessDataSyncQueueConsumer() {
		return new RabbitBusinessDataSyncQueueConsumer();
	}
	
	@Bean
	public BusinessDataSyncHandler businessDataSyncHandler() {
		return new BusinessDataSyncHandler();
	}
}
