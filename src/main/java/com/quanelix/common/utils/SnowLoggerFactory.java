package com.quanelix.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowLoggerFactory {

	/**
	 * Only the static getLogger methods are meant to be used.
	 */
	private SnowLoggerFactory() {
		// Static factory, not instantiable
	}

	/**
	 * Each thread starts with the override off. This one ThreadLocal is shared by every logger the
	 * factory creates.
	 */
	private static ThreadLocal<Boolean> overrideFlag = new ThreadLocal<Boolean>() {
		@Override
		public Boolean initialValue() {
			return false;
		}
	};

	/**
	 * Sets the logging override flag for the current thread; the flag is
	 * shared with every OverrideLogger created by this factory.
	 *
	 * @param override
	 *            the new value of the flag for the current thread
	 */
	public static void setOverrideLoggingForCurrentThread(boolean override) {
		overrideFlag.set(override);
	}

	public static Logger getLogger(String name) {
		// Each call returns a new wrapper, but every wrapper reads the same per-thread flag.
		return new OverrideLogger(LoggerFactory.getLogger(name), overrideFlag);
	}

	public static Logger getLogger(Class clazz) {
		return new OverrideLogger(LoggerFactory.getLogger(clazz), overrideFlag);
	}

}
