/*
 * Mutable holder for a byte array reference; the array is stored as given, not copied.
 */
package com.quanelix.cache;

public class ByteHolder {

	private byte[] bytes;

	public ByteHolder(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
