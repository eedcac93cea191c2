/*
 * Recognizes Ogg video only when the first fourteen header bytes equal the fixed signature
 * exactly; a shorter header returns false before any byte is read.
 */
package com.quanelix.clientcontentserver.video;

public class OggDetector implements VideoFormatDetector {
	private byte[] signature = new byte[]{0x4F, 0x67, 0x67, 0x53, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};//OggS

	@Override
	public boolean matches(byte[] header) {
		if (header.length < signature.length)
			return false;
		boolean isOgg = true;
		for (int i = 0; i < signature.length; i++) {
			if (header[i] != signature[i]) {
				isOgg = false;
				break;
			}
		}
		return isOgg;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getMimeType() {
		return "video/ogg";
	}
}
