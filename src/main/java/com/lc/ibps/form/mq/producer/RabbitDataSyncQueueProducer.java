/*
 * Publishes business-data sync messages to RabbitMQ through a lazily injected RabbitTemplate. It
 * picks the exchange and routing key for each message, and for delayed messages it attaches a
 * per-message expiration.
 */
package com.lc.ibps.form.mq.producer;

import cn.hutool.core.util.StrUtil;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.form.mq.model.SyncDataMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * RabbitDataSyncQueueProducer
 * 生产者
 */
public class RabbitDataSyncQueueProducer {
	private static final Logger logger = LoggerFactory.getLogger(RabbitDataSyncQueueProducer.class);

	@Autowired
	@Lazy
	private RabbitTemplate rabbitTemplate;

	/**
	 * 推送业务数据同步消息
	 * 延迟消息按ttl设置过期时间推送，否则推送到延迟广播交换机
	 * @param message
	 */
	public void push(SyncDataMessage message) {
		// These defaults apply when the message supplies no non-blank exchange or routing key.
		String exchange="ibps.exchange.biz.data.sync.fanout";
		String routing="ibps.routing.key.biz.data.sync.fanout";
		if(StrUtil.isNotBlank(message.getExchange())) {
			exchange=message.getExchange();
		}
		if(StrUtil.isNotBlank(message.getRouting())) {
			routing=message.getRouting();
		}
		if(logger.isDebugEnabled()) {
			logger.debug("send to exchange {} of message {}.",exchange,message);
		}
		
		if(message.getDelayed()) {
			// The expiration is kept at no less than 1 ms: a ttlMs of 0 or -5 becomes 1, while
			// 1000 stays 1000 and is set as the string form of that number.
			final int ttl=message.getTtlMs()<=0?1:message.getTtlMs();
			rabbitTemplate.convertAndSend(exchange, routing, message.getData(),(messagePostProcessor) -> {
				//设置当前消息的TTL（过期时间）
				messagePostProcessor.getMessageProperties().setExpiration(StringUtil.build(ttl));
				return messagePostProcessor;
			});
		}else {
			// The non-delayed path always sends to these fixed names and sets no expiration, so
			// any exchange or routing set on the message is ignored here.
			exchange="ibps.exchange.biz.data.sync.delayed.fanout";
			routing="ibps.routing.key.biz.data.sync.delayed.fanout";
			rabbitTemplate.convertAndSend(exchange, routing, message.getData());
		}
	}
}
