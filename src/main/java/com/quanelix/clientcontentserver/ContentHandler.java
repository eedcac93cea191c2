package com.quanelix.clientcontentserver;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.contenthandler.interfaces.CacheValidator;

/**
 * Operations a content source offers, each taking a ContentHandlerInput. Extending CacheValidator
 * makes every handler also answer cache permission queries.
 */
public interface ContentHandler extends CacheValidator {
	public String getHandlerName();

	/**
	 * All ContentHandlers must return the documentDisplayName and documentId
	 */
	public ContentHandlerResult getDocumentInfo(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getPageCount(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getThumbnail(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getDocumentContent(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public boolean isCacheable();

	public ContentHandlerResult getPageImage(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getPageText(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getPageMetadata(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getAnnotations(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public void setDocumentProperties(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public void closeDocument(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getPageThumbnails(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getPageLinks(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getPageAnnotations(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	/**
	 * ContentBuilder places a sparse result's pages at KEY_DOCUMENT_SPARSE_PAGE_INDEX within
	 * KEY_DOCUMENT_SPARSE_TOTAL_PAGE_COUNT slots and leaves the rest null.
	 */
	public boolean isSparseSupported();

	/**
	 * CacheManager2 reads KEY_USE_OF_CACHE_ALLOWED from the result as a Boolean; a null result
	 * allows the cache action.
	 */
	@Override
	public ContentHandlerResult validateCache(ContentHandlerInput chi);

	public ContentHandlerResult getPageRange(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getPageSize(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getPageForms(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public void clearCache(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getDocumentProperties(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getDocumentOutline(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

	public ContentHandlerResult getDocumentAttachments(ContentHandlerInput chi)
			throws VirtualViewerAPIException;

}
