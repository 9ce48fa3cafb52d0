/*
 * Turns a business object's save settings into either a queued sync message or a direct call to
 * the sync handler, and also pushes batches of data objects to the queue. pushToMqRelative reads
 * the definition's delayed, relative-time and async flags to choose the route. Both private push
 * helpers build a SyncDataMessage and pass it to RabbitDataSyncQueueProducer.push, which uses the
 * message's delayed flag to pick the exchange and the TTL.
 */
package com.lc.ibps.form.mq.utils;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.framework.builder.Builder;
import com.lc.ibps.form.mq.handler.BusinessDataSyncHandler;
import com.lc.ibps.form.mq.model.SyncDataMessage;
import com.lc.ibps.form.mq.producer.RabbitDataSyncQueueProducer;

import java.util.List;

public class QueueUtil {

	/**
	 * 根据关联关系 推送到mq 延迟队列或者稍后处理器
	 * @param rabbitDataSyncQueueProducer
	 * @param businessDataSyncHandler
	 * @param boDefPo
	 * @param dataObjectModel
	 */
	public static void pushToMqRelative(RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer,BusinessDataSyncHandler businessDataSyncHandler,
			BoDefPo boDefPo, DataObjectModel dataObjectModel) {
		// The route works like a table: delayed with relative time pushes with the pair's TTL;
		// delayed without relative time does nothing at all; not delayed but async pushes; not
		// delayed and not async calls popup in the current thread.
		boolean isDelayed = boDefPo.isDelayed();
		Pair<Boolean, Integer> relativeTimePair = boDefPo.isRelativeTime();
		
		boolean async = boDefPo.isAsync();
		if(isDelayed) {
			//如果是延迟
			//如果是关联时间模式
			if(relativeTimePair.getFirst()) {
				final Integer expirationMs = relativeTimePair.getSecond();
				push(rabbitDataSyncQueueProducer, dataObjectModel, relativeTimePair, expirationMs);
			}
		}else {
			//如果是非延迟
			if(async) {
				// On this path the message's delayed flag comes from the relative-time pair, not
				// from isDelayed; when the pair's first value is false, the producer sends to its
				// fixed fanout exchange with no TTL.
				final Integer expirationMs = relativeTimePair.getSecond();
				push(rabbitDataSyncQueueProducer, dataObjectModel, relativeTimePair, expirationMs);
			}else {
				businessDataSyncHandler.popup(dataObjectModel);
			}
		}
	}

	/**
	 * The pair's first value becomes the message's delayed flag, so it decides whether the
	 * producer sets a TTL or uses its fixed exchange.
	 */
	private static void push(RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer, DataObjectModel dataObjectModel,
			Pair<Boolean, Integer> relativeTimePair, final Integer expirationMs) {
		final SyncDataMessage message=Builder.of(SyncDataMessage::new)
		.with(SyncDataMessage::setDelayed,relativeTimePair.getFirst())
		.with(SyncDataMessage::setTtlMs,expirationMs)
		.with(SyncDataMessage::setData, dataObjectModel).build();
		rabbitDataSyncQueueProducer.push(message);
	}

	/**
	 * 推送到广播队列
	 * @param rabbitDataSyncQueueProducer
	 * @param dataObjectModels
	 */
	public static void push(RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer, List<DataObjectModel> dataObjectModels) {
		// Each object becomes its own message; an empty list sends nothing.
		for(DataObjectModel dataObjectModel:dataObjectModels) {
			push(rabbitDataSyncQueueProducer, dataObjectModel);
		}
	}

	private static void push(RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer, DataObjectModel dataObjectModel) {
		// Batch pushes always go out as delayed with a fixed 1000 ms expiration, whatever the
		// definition's settings are.
		final Integer expirationMs = 1000;
		final SyncDataMessage message=Builder.of(SyncDataMessage::new).with(SyncDataMessage::setDelayed,true).with(SyncDataMessage::setTtlMs,expirationMs).with(SyncDataMessage::setData, dataObjectModel).build();
		rabbitDataSyncQueueProducer.push(message);
	}
}
