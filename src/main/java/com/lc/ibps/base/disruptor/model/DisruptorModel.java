package com.lc.ibps.base.disruptor.model;

import java.util.Map;
import java.util.function.Function;

/** A task for the disruptor: the execution, its input, the MDC context to restore and whether to copy the input. */
public class DisruptorModel<T> {
	private Map<String, String> context;
	private Function<T, Void> execution;
	private T executionInput;
	/**
	 * False by default, so the task sees the caller's input object itself. A null context leaves
	 * MDC unset during the run.
	 */
	private boolean copy;

	public Map<String, String> getContext() {
		return context;
	}

	public void setContext(Map<String, String> context) {
		this.context = context;
	}

	public Function<T, Void> getExecution() {
		return execution;
	}

	public void setExecution(Function<T, Void> execution) {
		this.execution = execution;
	}

	public T getExecutionInput() {
		return executionInput;
	}

	public void setExecutionInput(T executionInput) {
		this.executionInput = executionInput;
	}

	public boolean isCopy() {
		return copy;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}
}
