/*
 * Unit tests that drive QueueUtil.pushToMqRelative with a mocked producer and handler, and check
 * which of the two receives the model for each combination of the delayed, relative and async
 * flags. Each test builds a definition with def and calls the utility once. It then either
 * captures the pushed message through pushed or verifies the handler call directly.
 */
package com.lc.ibps.form.mq;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.form.mq.handler.BusinessDataSyncHandler;
import com.lc.ibps.form.mq.model.SyncDataMessage;
import com.lc.ibps.form.mq.producer.RabbitDataSyncQueueProducer;
import com.lc.ibps.form.mq.utils.QueueUtil;

/** QueueUtil's branches: delayed with/without relative time, async, direct. */
class QueueUtilTest {
	RabbitDataSyncQueueProducer producer = mock(RabbitDataSyncQueueProducer.class);
	BusinessDataSyncHandler handler = mock(BusinessDataSyncHandler.class);
	DataObjectModel model = new DataObjectModel();

	/**
	 * Builds a definition from the three flags. relativeMs is fixed at 500 so that the delayed
	 * test can expect that same value back as the message TTL.
	 */
	BoDefPo def(boolean delayed, boolean relative, boolean async) {
		BoDefPo def = new BoDefPo();
		def.setDelayed(delayed);
		def.setRelative(relative);
		def.setRelativeMs(500);
		def.setAsync(async);
		return def;
	}

	/**
	 * Captures the one message pushed to the producer and requires the handler to be untouched. It
	 * also requires the message to carry the very same model instance, then returns the message
	 * for the flag checks.
	 */
	SyncDataMessage pushed() {
		ArgumentCaptor<SyncDataMessage> c = ArgumentCaptor.forClass(SyncDataMessage.class);
		verify(producer).push(c.capture());
		verifyNoInteractions(handler);
		assertSame(model, c.getValue().getData());
		return c.getValue();
	}

	@Test
	void delayedRelativePushesWithTtl() {
		QueueUtil.pushToMqRelative(producer, handler, def(true, true, false), model);
		SyncDataMessage m = pushed();
		assertTrue(m.getDelayed());
		assertEquals(500, m.getTtlMs());
	}

	@Test
	void delayedWithoutRelativeSendsNothing() {
		// Delayed without relative sends nothing anywhere, even though async is also true here.
		QueueUtil.pushToMqRelative(producer, handler, def(true, false, true), model);
		verifyNoInteractions(producer, handler);
	}

	@Test
	void asyncPushesUndelayed() {
		QueueUtil.pushToMqRelative(producer, handler, def(false, false, true), model);
		assertFalse(pushed().getDelayed());
	}

	@Test
	void directRunsHandler() {
		QueueUtil.pushToMqRelative(producer, handler, def(false, false, false), model);
		verify(handler).popup(model);
		verifyNoInteractions(producer);
	}
}
