/*
 * Finds a video format from a file's first bytes by asking the MP4, Ogg and WebM detectors in that
 * order and returning the first match, or null.
 */
package com.quanelix.clientcontentserver.video;

import java.util.ArrayList;

public class DetectorRegistry {
	private ArrayList<VideoFormatDetector> detectors;

	public DetectorRegistry() {
		detectors = new ArrayList<VideoFormatDetector>();
		detectors.add(new Mp4Detector());
		detectors.add(new OggDetector());
		detectors.add(new WebmDetector());
	}

	public VideoFormatDetector detect(byte[] header) {
		// A null or empty header returns null before any detector runs.
		if (header == null || header.length == 0)
			return null;
		VideoFormatDetector ret = null;
		for (VideoFormatDetector detector : detectors) {
			if (detector.matches(header)) {
				ret = detector;
				break;
			}
		}
		return ret;
	}

	public boolean isVideo(byte[] header) {
		return (detect(header) != null);
	}
}
