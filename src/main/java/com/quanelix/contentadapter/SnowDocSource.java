/*
 * Wraps an already loaded SnowDoc as a DocumentSource, handing back the same document while the
 * stream and byte reads return null.
 */
package com.quanelix.contentadapter;

import com.quanelix.rastermaster.SnowDoc;

import java.io.DataInputStream;

public class SnowDocSource extends DocumentSource
{
	private SnowDoc document = null;

	public SnowDocSource(SnowDoc document)
	{
		this.document = document;
	}

	@Override
	public SnowDoc getSnowDoc()
	{
		return document;
	}

	/**
	 * Reports a cache size of zero whatever the wrapped document holds.
	 */
	@Override
	public int getSizeInCache()
	{
		return 0;
	}

	@Override
	public DataInputStream openStream()
	{
		return null;
	}

	@Override
	public byte[] readBytes()
	{
		return null;
	}
}
