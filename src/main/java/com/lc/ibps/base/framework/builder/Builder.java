/*
 * Creates one instance from the supplier, then applies each chained setter to it immediately, in
 * call order.
 */
package com.lc.ibps.base.framework.builder;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/** Fluent builder: Builder.of(Xxx::new).with(Xxx::setA, a).build(). */
public class Builder<T> {
	private final T instance;

	private Builder(T instance) {
		this.instance = instance;
	}

	public static <T> Builder<T> of(Supplier<T> instantiator) {
		return new Builder<>(instantiator.get());
	}

	public <U> Builder<T> with(BiConsumer<T, U> setter, U value) {
		setter.accept(instance, value);
		return this;
	}

	/**
	 * Returns the same instance on every call; later with calls still change it.
	 */
	public T build() {
		return instance;
	}
}
