package com.quanelix.clientcontentserver;

import com.quanelix.contentadapter.DocumentSource;
import com.quanelix.common.utils.ClientServerIO;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Class to read or stream content from general InputStreams
 */
public class StreamContent extends DocumentSource {
	private InputStream stream; //Raw stream

	/**
	 * Constructor
	 * 
	 * @param stream Stream associated with file
	 */
	public StreamContent(InputStream stream) {
		super();
		this.stream = stream;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quanelix.contentadapter.DocumentSource#openStream()
	 */
	@Override
	public DataInputStream openStream() {
		// Each call wraps the same stream, so a second open continues where the last read stopped
		// instead of restarting.
		return new DataInputStream(stream);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quanelix.contentadapter.DocumentSource#readBytes()
	 */
	@Override
	public byte[] readBytes() {
		// Reads the same stream that openStream wraps; the two share one read position.
		return ClientServerIO.getBytes(stream);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quanelix.contentadapter.DocumentSource#getSizeInCache()
	 */
	@Override
	public int getSizeInCache() {
		return 0;
	}
}
