/*
 * Document source backed by a File: only getFile returns content, while the stream and bytes are
 * null and the cache size is 0, so callers must read the file themselves.
 */
package com.quanelix.contentadapter;

import java.io.DataInputStream;
import java.io.File;

/**
 * A document source from a file.
 */
public class FileDocumentSource extends DocumentSource
{
	private File file;

	public FileDocumentSource(File file)
	{
		this.file = file;
	}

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
	
	@Override
	public File getFile()
	{
		return file;
	}
}
