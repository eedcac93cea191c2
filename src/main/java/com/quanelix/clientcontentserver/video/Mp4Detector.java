/*
 * Recognizes MP4 video by comparing header bytes 4 through 11 with each of four eight-byte
 * signatures in turn; the first full match returns true.
 */
package com.quanelix.clientcontentserver.video;

public class Mp4Detector implements VideoFormatDetector {
	private byte[][] signatures = new byte[][]{{0x66, 0x74, 0x79, 0x70, 0x4D, 0x53, 0x4E, 0x56},//MSNV
			{0x66, 0x74, 0x79, 0x70, 0x69, 0x73, 0x6F, 0x6D},//isom
			{0x66, 0x74, 0x79, 0x70, 0x4D, 0x34, 0x56, 0x20},//M4V
			{0x66, 0x74, 0x79, 0x70, 0x6D, 0x70, 0x34, 0x32}//mp42
	};

	@Override
	public boolean matches(byte[] header) {
		// Headers shorter than 12 bytes are rejected here because the comparison below reads up to
		// index 11.
		if (header.length < 12)
			return false;
		boolean ret = false;
		byte mp4Sig[];
		boolean isMp4;
		for (int i = 0; i < signatures.length; i++) {
			mp4Sig = signatures[i];
			isMp4 = true;
			// Bytes 0 to 3 are skipped: header byte j is compared with signature byte j - 4, so j
			// = 4 checks signature index 0.
			for (int j = 4; j < 12; j++) {
				if (header[j] != mp4Sig[j - 4]) {
					isMp4 = false;
					break;
				}
			}
			if (isMp4) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getMimeType() {
		return "video/mp4";
	}
}
