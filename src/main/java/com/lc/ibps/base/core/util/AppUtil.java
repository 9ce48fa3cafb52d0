/*
 * Spring sets the context once into a static field, so static code can fetch beans and properties.
 * Property reads fall back to the default, or null, while no context is set. Bean reads need the
 * context set first.
 */
package com.lc.ibps.base.core.util;

import java.net.InetAddress;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** Holds the Spring ApplicationContext: beans and properties from static code. */
@Component
public class AppUtil implements ApplicationContextAware {
	/**
	 * Static and written only by Spring at bean creation. It is shared by all callers.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		context = ctx;
	}

	public static ApplicationContext getApplicationContext() {
		return context;
	}

	public static <T> T getBean(Class<T> type) {
		// Fails with a NullPointerException if called before Spring has set the context.
		return context.getBean(type);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getBean(String name) {
		return (T) context.getBean(name);
	}

	public static String getProperty(String key) {
		return context == null ? null : context.getEnvironment().getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return context == null ? defaultValue : context.getEnvironment().getProperty(key, defaultValue);
	}

	/** The third argument is accepted for the callers' form; the value is read from the environment. */
	public static String getProperty(String key, String defaultValue, boolean resolve) {
		return getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return context == null ? defaultValue : context.getEnvironment().getProperty(key, type, defaultValue);
	}

	public static String getApplicationClientIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			// Falls back to the loopback address when the local host cannot be resolved.
			return "127.0.0.1";
		}
	}

	public static int getServerPort() {
		Integer p = getProperty("local.server.port", Integer.class, null);
		// The port the running server reports wins, then server.port, then 8080. With only
		// server.port=9000 set, the result is 9000.
		return p != null ? p : getProperty("server.port", Integer.class, 8080);
	}
}
