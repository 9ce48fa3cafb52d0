/*
 * Unchecked exception that carries a numeric state along with its message. It can wrap another
 * throwable, and then it keeps that cause's message and, for a BaseException, its state.
 */
package com.lc.ibps.base.core.exception;

import com.lc.ibps.api.base.constants.StateEnum;

/** Unchecked business exception with a state code (StateEnum) and the already formatted message. */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int state;
	/**
	 * Transient, so the args are not serialized and are null after deserialization.
	 */
	private final transient Object[] args;

	public BaseException(int state, String message, Object... args) {
		super(message);
		this.state = state;
		this.args = args;
	}

	public BaseException(int state, String message, Throwable cause) {
		super(message, cause);
		this.state = state;
		this.args = null;
	}

	public BaseException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
		// Wrapping a BaseException keeps its state, and any other cause maps to the ERROR state. A
		// null cause gives a null message.
		this.state = cause instanceof BaseException ? ((BaseException) cause).state : StateEnum.ERROR.getCode();
		this.args = null;
	}

	public int getState() {
		return state;
	}

	public Object[] getArgs() {
		return args;
	}
}
