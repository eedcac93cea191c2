/*
 * Recognizes WebM video when the header starts with a fixed four-byte signature; shorter headers
 * return false before comparing.
 */
package com.quanelix.clientcontentserver.video;

public class WebmDetector implements VideoFormatDetector {
	/**
	 * The casts are required because 0xDF and 0xA3 lie outside Java's signed byte range.
	 */
	private byte[] signature = new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3};

	@Override
	public boolean matches(byte[] header) {
		if (header.length < signature.length)
			return false;
		boolean isWebm = true;
		for (int i = 0; i < signature.length; i++) {
			if (header[i] != signature[i]) {
				isWebm = false;
				break;
			}
		}
		return isWebm;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getMimeType() {
		return "video/webm";
	}
}
