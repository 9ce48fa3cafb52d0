/*
 * Runs submitted tasks off the calling thread: publishEvent puts a task's function, input and
 * logging context into a ring buffer, and one consumer thread applies each in publish order,
 * logging and swallowing failures. The container calls start before use and stop on shutdown.
 */
package com.lc.ibps.base.disruptor.engine;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/** Runs published models' executions with their input on the disruptor's own thread. */
@Component
public class DisruptorEngine {
	private static final Logger logger = LoggerFactory.getLogger(DisruptorEngine.class);
	private Disruptor<Event> disruptor;

	/** Property com.lc.ibps.disruptor.invoke (default true): run long tasks through the disruptor. */
	public static boolean isDisruptorInvoke() {
		return AppUtil.getProperty("com.lc.ibps.disruptor.invoke", Boolean.class, true);
	}

	@PostConstruct
	public void start() {
		// A ring of 1024 reusable events for many producers; when it is full, publishers wait for
		// a free slot, and the blocking strategy parks the idle consumer instead of spinning.
		disruptor = new Disruptor<>(Event::new, 1024, DaemonThreadFactory.INSTANCE, ProducerType.MULTI, new BlockingWaitStrategy());
		disruptor.handleEventsWith((event, sequence, endOfBatch) -> run(event));
		disruptor.start();
	}

	@PreDestroy
	public void stop() {
		disruptor.shutdown();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> void publishEvent(DisruptorModel<T> model) {
		Object input = model.getExecutionInput();
		if (model.isCopy() && input != null) {
			input = JacksonUtil.getMapper().convertValue(input, input.getClass());
		}
		Object in = input;
		// The context map is copied now, so later changes to the caller's map don't reach the
		// task.
		Map<String, String> ctx = model.getContext() == null ? null : new HashMap<>(model.getContext());
		disruptor.getRingBuffer().publishEvent((event, sequence) -> {
			// Events are reused slots, so every field is overwritten here.
			event.execution = (Function) model.getExecution();
			event.input = in;
			event.context = ctx;
		});
	}

	private void run(Event event) {
		try {
			if (event.context != null) {
				// Restores the publisher's logging context on the consumer thread for this task.
				MDC.setContextMap(event.context);
			}
			if (event.execution != null) {
				event.execution.apply(event.input);
			}
		} catch (Throwable e) {
			logger.error("Disruptor execution failed: {}", e.getMessage(), e);
		} finally {
			// Clears MDC and the slot's references, so the next task starts without this one's
			// context and the finished input can be collected.
			MDC.clear();
			event.execution = null;
			event.input = null;
			event.context = null;
		}
	}

	static class Event {
		Function<Object, Void> execution;
		Object input;
		Map<String, String> context;
	}
}
