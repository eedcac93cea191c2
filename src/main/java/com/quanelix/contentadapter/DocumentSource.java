/*
 * Abstract base for a document input with a page size; getWidth and getHeight need setSize called
 * first. Subclasses supply the cache size, stream and bytes, and override getSnowDoc or getFile
 * (null here) when they hold that form.
 */
package com.quanelix.contentadapter;

import com.quanelix.rastermaster.SnowDoc;

import java.io.DataInputStream;
import java.io.File;

abstract public class DocumentSource
{
	private PageSize size;

	public int getWidth()
	{
		return size.width;
	}

	abstract public int getSizeInCache();

	public int getHeight()
	{
		return size.height;
	}

	public void setSize(PageSize sizeToSet)
	{
		this.size = sizeToSet;
	}

	abstract public DataInputStream openStream();

	abstract public byte[] readBytes();

	public SnowDoc getSnowDoc()
	{
		return null;
	}

	public File getFile()
	{
		return null;
	}
}
