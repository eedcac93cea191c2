package com.quanelix.clientcontentserver;

import com.quanelix.contentadapter.DocumentSource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.Serializable;

/**
 * Class to read or stream content from a byte array
 */
public class ByteArrayContent extends DocumentSource implements Serializable {
	private byte[] bytes;

	/**
	 * Constructor
	 */
	public ByteArrayContent(byte[] bytes) {
		super();
		this.bytes = bytes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quanelix.contentadapter.DocumentSource#getSizeInCache()
	 */
	@Override
	public int getSizeInCache() {
		return bytes.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quanelix.contentadapter.DocumentSource#openStream()
	 */
	@Override
	public DataInputStream openStream() {
		// Each call starts a fresh stream at offset zero, so the content can be opened repeatedly.
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quanelix.contentadapter.DocumentSource#readBytes()
	 */
	@Override
	public byte[] readBytes() {
		// Returns the held array itself, so changes made by the caller are visible here.
		return bytes;
	}
}
