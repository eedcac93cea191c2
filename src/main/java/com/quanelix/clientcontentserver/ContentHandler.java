/*
 * Declares what a content back end supplies: getting, creating, sending and saving documents and
 * their components; reading, saving and deleting annotations; reading and deleting bookmarks,
 * notes and watermarks; listing document ids; event notification; and cache validation. Request
 * methods take a ContentHandlerInput and mostly return a ContentHandlerResult or throw
 * VirtualViewerAPIException. validateCache, overridden from CacheValidator, declares no checked
 * exception.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.contenthandler.interfaces.CacheValidator;

/**
 * Extending CacheValidator means a handler can itself be given to DocumentCacheManager as its
 * validator.
 */
public interface ContentHandler extends CacheValidator {
	public String getHandlerName();

	/**
	 * All ContentHandlers must return the documentDisplayName and documentId
	 */
	public ContentHandlerResult getDocumentContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult saveDocumentComponentsAs(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult saveDocumentComponents(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult saveDocumentContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public boolean supportsAllAnnotations();

	public ContentHandlerResult getAllAnnotationsForDocument(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getAnnotationContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getAnnotationNames(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getAnnotationProperties(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	/**
	 * Like deleteAnnotation and eventNotification, this returns nothing, so failure surfaces only
	 * as a thrown VirtualViewerAPIException.
	 */
	public void saveAnnotationContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public void deleteAnnotation(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getAvailableDocumentIds(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getBookmarkContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult deleteBookmarkContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	/**
	 * Whether the handler itself answers validateCache.
	 */
	public boolean supportsCacheValidation();

	/**
	 * DocumentCacheManager reads KEY_USE_OF_CACHE_ALLOWED from the result as a Boolean; a null result
	 * allows the cache action.
	 */
	@Override
	public ContentHandlerResult validateCache(ContentHandlerInput chi);

	public ContentHandlerResult createDocument(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getNotesContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult deleteNotesContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public void eventNotification(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult sendDocumentContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getWatermarkContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult deleteWatermarkContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

}
