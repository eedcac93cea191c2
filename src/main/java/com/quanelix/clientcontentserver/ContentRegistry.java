/*
 * Process-wide map from uuid strings to ConversionOptions, created on the first register call.
 * Registering a uuid again replaces its options, and lookup returns null before any registration
 * or for unknown ids.
 */
package com.quanelix.clientcontentserver;

import java.util.Hashtable;

public class ContentRegistry {
	
	private static Hashtable registry;

	public static synchronized void register(String uuid, ConversionOptions options) {
		if (registry == null) {
			registry =  new Hashtable();
		}
		registry.put(uuid, options);
	}

	public static ConversionOptions lookup(String uuid) {
		if (registry == null) {
			return null;
		}
		return (ConversionOptions) registry.get(uuid);
	}

}
