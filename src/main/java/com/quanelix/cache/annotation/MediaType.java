package com.quanelix.cache.annotation;

/**
 * Denotes the media content type of which a document is composed
 */
public enum MediaType
{
	/**
	 * Document
	 */
	Document,
	
	/**
	 * Video
	 */
	Video
}
