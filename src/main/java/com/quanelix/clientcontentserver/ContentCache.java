package com.quanelix.clientcontentserver;

/**
 * Common interface for use with cache impls
 */
public interface ContentCache<Value> {
	public boolean containsKey(String key);

	/**
	 * Implementations choose which arguments form the key; a put and a later get must pass the
	 * same ones.
	 */
	public String buildCacheKey(String documentId, String clientInstanceId, Object context);

	public Value get(String key);

	public Value put(String key, Value value);

	public void remove(String key);
}
