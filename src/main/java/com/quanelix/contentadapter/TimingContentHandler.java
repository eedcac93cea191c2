package com.quanelix.contentadapter;

import com.quanelix.clientcontentserver.ContentHandler;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

import org.slf4j.Logger;

/**
 * A ContentHandler that wraps another to time the different calls.
 */
public class TimingContentHandler implements ContentHandler
{
	private ContentHandler			handler;

	private Logger					logger	= SnowLoggerFactory.getLogger(com.quanelix.clientcontentserver.ContentHandler.class);
	
	public TimingContentHandler(ContentHandler handler)
	{
		this.handler	= handler;
	}

	@Override
	public String getHandlerName()
	{
		return handler.getHandlerName();		
	}
	
	@Override
	public boolean isCacheable()
	{
		return handler.isCacheable();
	}

	@Override
	public boolean isSparseSupported()
	{
		return handler.isSparseSupported();
	}

	@Override
	public ContentHandlerResult getDocumentInfo(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getDocumentContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getDocumentInfo(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getPageText(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getAnnotationContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageText(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getPageThumbnails(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getAvailableDocumentIds", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageThumbnails(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getPageLinks(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getBookmarkContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageLinks(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getPageAnnotations(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("deleteBookmarkContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageAnnotations(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getDocumentOutline(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getWatermarkContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getDocumentOutline(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getDocumentAttachments(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("deleteWatermarkContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getDocumentAttachments(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getPageMetadata(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getAnnotationNames", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageMetadata(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public void clearCache(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("eventNotification", logger);
		timer.logStart();
		handler.clearCache(parameters);
		timer.logEnd();
	}

	@Override
	public ContentHandlerResult getAnnotations(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getAnnotationProperties", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getAnnotations(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getDocumentProperties(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("sendDocumentContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getDocumentProperties(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getPageRange(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("createDocument", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageRange(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getPageCount(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("saveDocumentComponentsAs", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageCount(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getThumbnail(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("saveDocumentComponents", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getThumbnail(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public void	setDocumentProperties(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("saveAnnotationContent", logger);
		timer.logStart();
		handler.setDocumentProperties(parameters);
		timer.logEnd();
	}

	@Override
	public ContentHandlerResult	getDocumentContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("saveDocumentContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getDocumentContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public void	closeDocument(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("deleteAnnotation", logger);
		timer.logStart();
		handler.closeDocument(parameters);
		timer.logEnd();
	}

	@Override
	public ContentHandlerResult	getPageImage(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getAllAnnotationsForDocument", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageImage(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult	getPageSize(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getNotesContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageSize(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult	getPageForms(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("deleteNotesContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getPageForms(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult validateCache(ContentHandlerInput parameters)
	{
		CallTimer	timer	= new CallTimer("validateCache", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.validateCache(parameters);
		timer.logEnd();

		return	result;
	}
}
