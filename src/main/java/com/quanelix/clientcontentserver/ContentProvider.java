package com.quanelix.clientcontentserver;

public class ContentProvider {
	private ConversionOptions contentSource;
	
	public ContentProvider(ConversionOptions contentSource) {
		this.contentSource = contentSource;
	}
	
	/**
	 * Returns the constructor's ConversionOptions bytes, whatever dc is.
	 */
	public byte[] getContent(DocumentIdAndContent dc) {
		return contentSource.getVideoImage();
	}
}
