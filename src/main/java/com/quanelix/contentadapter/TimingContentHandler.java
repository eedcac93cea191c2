/*
 * Wraps another ContentHandler and times each content call. Every such method creates a new
 * CallTimer named after itself, logs the start, delegates with the same parameters, logs the end
 * and returns the wrapped result unchanged. The name and supports queries pass straight through
 * untimed. There is no try/finally, so when the wrapped call throws, the exception propagates and
 * only the start entry is logged.
 */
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
	/**
	 * Every call is delegated here; the constructor accepts a null handler, which only fails on
	 * the first call.
	 */
	private ContentHandler			handler;

	/**
	 * Named after the ContentHandler interface rather than this class, so these info and debug
	 * entries are enabled through that logger name.
	 */
	private Logger					logger	= SnowLoggerFactory.getLogger(ContentHandler.class);
	
	public TimingContentHandler(ContentHandler handler)
	{
		this.handler	= handler;
	}

	@Override
	public String getHandlerName()
	{
		// Returns the wrapped handler's name, so the timing layer does not show in it.
		return handler.getHandlerName();		
	}
	
	@Override
	public boolean supportsAllAnnotations()
	{
		// Capability answers come from the wrapped handler, so wrapping changes neither supports
		// result.
		return handler.supportsAllAnnotations();
	}

	@Override
	public boolean supportsCacheValidation()
	{
		return handler.supportsCacheValidation();
	}

	@Override
	public ContentHandlerResult getDocumentContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		// A new timer per call keeps the call id and start time of concurrent calls apart, since
		// CallTimer stores both in instance fields.
		CallTimer	timer	= new CallTimer("getDocumentContent", logger);
		// logStart must come first because it records the start time that logEnd subtracts; for
		// example, a start of 1000 ms and an end of 1250 ms log 250.
		timer.logStart();
		ContentHandlerResult	result	= handler.getDocumentContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getAnnotationContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		// The string passed to CallTimer becomes the suffix in entries such as
		// ContentHandler.getAnnotationContent, so it must track the method name if the method is
		// renamed.
		CallTimer	timer	= new CallTimer("getAnnotationContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getAnnotationContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getAvailableDocumentIds(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getAvailableDocumentIds", logger);
		timer.logStart();
		// With debug off, each call still produces the info entry naming it, but no id or
		// duration.
		ContentHandlerResult	result	= handler.getAvailableDocumentIds(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getBookmarkContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getBookmarkContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getBookmarkContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult deleteBookmarkContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("deleteBookmarkContent", logger);
		timer.logStart();
		// Delete calls are timed the same way as reads, and the wrapped result, null included, is
		// returned unchanged.
		ContentHandlerResult	result	= handler.deleteBookmarkContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getWatermarkContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getWatermarkContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getWatermarkContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult deleteWatermarkContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("deleteWatermarkContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.deleteWatermarkContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult getAnnotationNames(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getAnnotationNames", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getAnnotationNames(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public void eventNotification(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("eventNotification", logger);
		timer.logStart();
		// Void calls are timed the same way; only the returned result is absent.
		handler.eventNotification(parameters);
		timer.logEnd();
	}

	@Override
	public ContentHandlerResult getAnnotationProperties(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getAnnotationProperties", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getAnnotationProperties(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult sendDocumentContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("sendDocumentContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.sendDocumentContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult createDocument(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("createDocument", logger);
		timer.logStart();
		// Times whatever the wrapped handler does for creation; beneath a ContentHandlerAdapter,
		// this includes its fallback to saveDocumentContent.
		ContentHandlerResult	result	= handler.createDocument(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult saveDocumentComponentsAs(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("saveDocumentComponentsAs", logger);
		timer.logStart();
		// Each of these delegations passes the same parameters object straight through without
		// copying or inspecting it.
		ContentHandlerResult	result	= handler.saveDocumentComponentsAs(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult saveDocumentComponents(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("saveDocumentComponents", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.saveDocumentComponents(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public void	saveAnnotationContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("saveAnnotationContent", logger);
		timer.logStart();
		handler.saveAnnotationContent(parameters);
		timer.logEnd();
	}

	@Override
	public ContentHandlerResult	saveDocumentContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("saveDocumentContent", logger);
		timer.logStart();
		// Durations come from System.currentTimeMillis, so calls shorter than a millisecond may
		// log 0.
		ContentHandlerResult	result	= handler.saveDocumentContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public void	deleteAnnotation(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("deleteAnnotation", logger);
		timer.logStart();
		handler.deleteAnnotation(parameters);
		timer.logEnd();
	}

	@Override
	public ContentHandlerResult	getAllAnnotationsForDocument(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getAllAnnotationsForDocument", logger);
		timer.logStart();
		// With a ContentHandlerAdapter beneath, a null result here may only mean the delegate
		// lacks all-annotations support; the timing is logged either way.
		ContentHandlerResult	result	= handler.getAllAnnotationsForDocument(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult	getNotesContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("getNotesContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.getNotesContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult	deleteNotesContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		CallTimer	timer	= new CallTimer("deleteNotesContent", logger);
		timer.logStart();
		ContentHandlerResult	result	= handler.deleteNotesContent(parameters);
		timer.logEnd();

		return	result;
	}

	@Override
	public ContentHandlerResult validateCache(ContentHandlerInput parameters)
	{
		CallTimer	timer	= new CallTimer("validateCache", logger);
		timer.logStart();
		// Declares no checked exception, like the wrapped validateCache; an unchecked failure
		// still skips logEnd.
		ContentHandlerResult	result	= handler.validateCache(parameters);
		timer.logEnd();

		return	result;
	}
}
