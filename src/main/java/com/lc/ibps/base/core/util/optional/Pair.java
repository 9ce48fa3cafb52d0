/*
 * Holds two values in final fields, set once by the constructor or the of factory; serializable
 * only when both values are.
 */
package com.lc.ibps.base.core.util.optional;

import java.io.Serializable;

/** Two values. */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> of(A first, B second) {
		return new Pair<>(first, second);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
