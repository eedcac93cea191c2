package com.quanelix.clientcontentserver;

public class ContentProvider {
	private ConversionOptions options;
	
	public ContentProvider(ConversionOptions options) {
		this.options = options;
	}
	
	/**
	 * Returns the configured video image, whatever dc is.
	 */
	public byte[] getContent(DocumentIdAndContent dc) {
		return options.getVideoImage();
	}
}
