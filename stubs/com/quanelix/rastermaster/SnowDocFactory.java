/*
 * Stand-in for the imaging library's office document loader, which cannot be had here. Office
 * documents are not supported, so every call fails with SnowException.
 */
package com.quanelix.rastermaster;

import com.quanelix.rastermaster.exceptions.SnowException;

import java.io.DataInputStream;

public class SnowDocFactory {

	public static SnowDoc createSnowDoc(DataInputStream in) throws SnowException {
		throw new SnowException("Office documents are not supported by the imaging library stand-in");
	}

	public static SnowDoc createSnowDoc(DataInputStream in, int dpi, int bitDepth) throws SnowException {
		return createSnowDoc(in);
	}

	public static SnowDoc createSnowDoc(DataInputStream in, int dpi, int bitDepth, int width, int height) throws SnowException {
		return createSnowDoc(in);
	}
}
