package com.quanelix.common.utils;

/**
 * Implementations report how much they count toward a cache's size.
 */
public interface Sizeable {
	/**
	 * @return The object's size in the cache
	 */
	long getSizeInCache();
}
