/*
 * Stand-in for the imaging library's PDF exporter, which cannot be had here.
 */
package com.quanelix.pdf;

import Snow.ErrorCodes;
import Snow.ExportInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Exporter implements ExportInterface {

	@Override
	public int open(DataInputStream pdf, int page, ByteArrayOutputStream out) throws IOException {
		return ErrorCodes.UNSUPPORTED;
	}

	@Override
	public void addContent(byte[] content) throws IOException {
	}

	@Override
	public void close() throws IOException {
	}
}
