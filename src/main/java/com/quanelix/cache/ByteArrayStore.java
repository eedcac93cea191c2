/*
 * A Hashtable that keeps byte arrays wrapped in ByteHolder objects under String keys; putBytes
 * ignores null arrays, and getBytes returns null for absent keys.
 */
package com.quanelix.cache;

import java.io.Serializable;
import java.util.Hashtable;

public class ByteArrayStore extends Hashtable implements Serializable {

	public void putBytes(String key, byte[] bytes) {
		ByteHolder holder = new ByteHolder(bytes);
		if (bytes != null) {
			put(key, holder);
		}
	}

	public byte[] getBytes(String key) {
		byte[] retval = null;
		ByteHolder holder = (ByteHolder) get(key);
		if (holder != null) retval = holder.getBytes();
		return retval;
	}
}
