/*
 * Builds a document entry typed as video content and reports its MIME type by asking the detector
 * passed to the constructor.
 */
package com.quanelix.clientcontentserver.video;

import com.quanelix.cache.annotation.MediaType;
import com.quanelix.clientcontentserver.DocumentIdAndContent;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public class VideoDocumentContent extends DocumentIdAndContent {
	private VideoFormatDetector detector;

	public VideoDocumentContent(VideoFormatDetector detector, String id, String name) throws VirtualViewerAPIException {
		super(id, name, false, MediaType.Video);
		this.detector = detector;
	}

	/**
	 * Delegates to the stored detector, so a null detector makes this call throw
	 * NullPointerException.
	 */
	public String getMimeType() {
		return detector.getMimeType();
	}
}
