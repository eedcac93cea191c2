/*
 * No-op ContentCache: it stores nothing, so get always returns null, containsKey false and put
 * null, and the cache key is just documentId.
 */
package com.quanelix.clientcontentserver;

public class NullContentCache<Value> implements ContentCache<Value> {

	@Override
	public boolean containsKey(String key) {
		return false;
	}

	@Override
	public String buildCacheKey(String documentId, String clientInstanceId, Object context) {
		return documentId;
	}

	@Override
	public Value get(String key) {
		return null;
	}

	@Override
	public Value put(String key, Value value) {
		return null;
	}

	@Override
	public void remove(String key) {
		//NOP
	}
}
