package com.quanelix.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Byte and file helpers shared by the client content server.
 */
public class ClientServerIO {

	private ClientServerIO() {
	}

	/**
	 * Reads the rest of the stream. The stream is neither closed nor reset, so callers can reset it
	 * afterwards.
	 */
	public static byte[] getBytes(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static byte[] getFileBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void saveFileBytes(byte[] bytes, File file) {
		try {
			Files.write(file.toPath(), bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Properties loadProperties(String path) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		}
		return properties;
	}
}
