/*
 * Exposes an object implementing VirtualViewerContentHandlerInterface as a ContentHandler. The
 * four document calls (get, save, save components, save components as) always forward to the
 * delegate. Every other call first tests the delegate with instanceof against the matching
 * optional interface and forwards only on a match. Otherwise, methods with a result return null
 * and void methods return without doing anything. The two supports methods let callers ask about
 * two of these capabilities up front, and createDocument alone falls back to saveDocumentContent
 * instead of returning null.
 */
package com.quanelix.contentadapter;

import com.quanelix.clientcontentserver.ContentHandler;
import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.contenthandler.interfaces.AllAnnotationsInterface;
import com.quanelix.contenthandler.interfaces.AnnotationsInterface;
import com.quanelix.contenthandler.interfaces.AvailableDocumentsInterface;
import com.quanelix.contenthandler.interfaces.BookmarksInterface;
import com.quanelix.contenthandler.interfaces.CacheValidator;
import com.quanelix.contenthandler.interfaces.CreateDocumentInterface;
import com.quanelix.contenthandler.interfaces.DocumentNotesInterface;
import com.quanelix.contenthandler.interfaces.EventSubscriberInterface;
import com.quanelix.contenthandler.interfaces.SendDocumentInterface;
import com.quanelix.contenthandler.interfaces.VirtualViewerContentHandlerInterface;
import com.quanelix.contenthandler.interfaces.WatermarksInterface;

public class ContentHandlerAdapter implements ContentHandler
{
	/**
	 * Set once by a constructor and read by every method; each optional-feature check tests its
	 * runtime type rather than a stored flag.
	 */
	VirtualViewerContentHandlerInterface delegate;

	/**
	 * Accepts an untyped object, so the cast throws ClassCastException when it does not implement
	 * VirtualViewerContentHandlerInterface; a null passes the cast and only fails later, when a
	 * method dereferences the delegate.
	 */
	public ContentHandlerAdapter(Object delegate)
	{
		this((VirtualViewerContentHandlerInterface) delegate);
	}

	@Override
	public String getHandlerName()
	{
		// Reports the delegate's fully qualified class name, not this adapter's, so each wrapped
		// implementation is named distinctly.
		return delegate.getClass().getName();
	}

	public ContentHandlerAdapter(VirtualViewerContentHandlerInterface delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public ContentHandlerResult getDocumentContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		// Forwarded unconditionally because the base interface requires this method, so no
		// capability check is needed; any exception from the delegate propagates unchanged.
		return delegate.getDocumentContent(parameters);
	}

	@Override
	public ContentHandlerResult saveDocumentComponentsAs(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		return delegate.saveDocumentComponentsAs(parameters);
	}

	@Override
	public ContentHandlerResult saveDocumentComponents(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		return delegate.saveDocumentComponents(parameters);
	}

	@Override
	public ContentHandlerResult	saveDocumentContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		return delegate.saveDocumentContent(parameters);
	}
	
	@Override
	public boolean supportsAllAnnotations()
	{
		// True exactly when getAllAnnotationsForDocument would reach the delegate; when false,
		// that method returns null.
		return delegate instanceof AllAnnotationsInterface;
	}

	// All Annotations Interface

	@Override
	public ContentHandlerResult	getAllAnnotationsForDocument(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AllAnnotationsInterface)
		{
			return ((AllAnnotationsInterface) delegate).getAllAnnotationsForDocument(parameters);
		}

		// Null here means the delegate has no all-annotations support, not that the document has
		// no annotations.
		return null;
	}

	// Annotations Interface

	@Override
	public ContentHandlerResult getAnnotationContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		// All five annotation methods share this one capability test, so a delegate implementing
		// AnnotationsInterface must handle reading names, properties and content as well as saving
		// and deleting.
		if (delegate instanceof AnnotationsInterface)
		{
			return ((AnnotationsInterface) delegate).getAnnotationContent(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult getAnnotationNames(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AnnotationsInterface)
		{
			return ((AnnotationsInterface) delegate).getAnnotationNames(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult	getAnnotationProperties(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AnnotationsInterface)
		{
			return ((AnnotationsInterface) delegate).getAnnotationProperties(parameters);
		}

		return null;
	}

	@Override
	public void	saveAnnotationContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		// Without AnnotationsInterface the save is skipped, and no exception tells the caller that
		// nothing was stored.
		if (delegate instanceof AnnotationsInterface)
		{
			((AnnotationsInterface) delegate).saveAnnotationContent(parameters);
		}
	}

	@Override
	public void	deleteAnnotation(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		// As with saving, a delegate lacking the interface makes deletion a no-op.
		if (delegate instanceof AnnotationsInterface)
		{
			((AnnotationsInterface) delegate).deleteAnnotation(parameters);
		}
	}
	
	// Available Documents Interface

	@Override
	public ContentHandlerResult	getAvailableDocumentIds(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AvailableDocumentsInterface)
		{
			return ((AvailableDocumentsInterface) delegate).getAvailableDocumentIds(parameters);
		}

		return null;
	}

	// Bookmarks Interface

	@Override
	public ContentHandlerResult	getBookmarkContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof BookmarksInterface)
		{
			return ((BookmarksInterface) delegate).getBookmarkContent(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult	deleteBookmarkContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof BookmarksInterface)
		{
			return ((BookmarksInterface) delegate).deleteBookmarkContent(parameters);
		}

		return null;
	}
	
	// Cache Validator Interface

	@Override
	public boolean supportsCacheValidation()
	{
		// Lets callers check before calling validateCache, which otherwise yields null.
		return	delegate instanceof CacheValidator;
	}
	
	@Override
	public ContentHandlerResult validateCache(ContentHandlerInput parameters)
	{
		// This method declares no checked exception, so a CacheValidator delegate can only fail
		// here with unchecked exceptions.
		if (delegate instanceof CacheValidator)
		{
			return ((CacheValidator) delegate).validateCache(parameters);
		}
		
		return null;
	}

	// Create Document Interface

	@Override
	public ContentHandlerResult	createDocument(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof CreateDocumentInterface)
		{
			return ((CreateDocumentInterface) delegate).createDocument(parameters);
		}

		// The only optional call with a fallback: a delegate without CreateDocumentInterface
		// stores the new document through its ordinary saveDocumentContent, using the same
		// parameters.
		return delegate.saveDocumentContent(parameters);
	}

	// Document Notes Interface

	@Override
	public ContentHandlerResult	getNotesContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof DocumentNotesInterface)
		{
			return ((DocumentNotesInterface) delegate).getNotesContent(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult	deleteNotesContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof DocumentNotesInterface)
		{
			return ((DocumentNotesInterface) delegate).deleteNotesContent(parameters);
		}

		return null;
	}

	// Event Subscriber Interface

	@Override
	public void	eventNotification(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		// Events reach only delegates implementing EventSubscriberInterface; for others the
		// notification is dropped.
		if (delegate instanceof EventSubscriberInterface)
		{
			((EventSubscriberInterface) delegate).eventNotification(parameters);
		}
	}

	// Send Document Interface

	@Override
	public ContentHandlerResult	sendDocumentContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof SendDocumentInterface)
		{
			return ((SendDocumentInterface) delegate).sendDocumentContent(parameters);
		}

		// Null when the delegate cannot send documents.
		return null;
	}

	// Watermarks Interface

	@Override
	public ContentHandlerResult	getWatermarkContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof WatermarksInterface)
		{
			return ((WatermarksInterface) delegate).getWatermarkContent(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult	deleteWatermarkContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof WatermarksInterface)
		{
			return ((WatermarksInterface) delegate).deleteWatermarkContent(parameters);
		}

		return null;
	}
}
