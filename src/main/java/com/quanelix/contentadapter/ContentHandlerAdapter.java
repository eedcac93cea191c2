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
	VirtualViewerContentHandlerInterface delegate;

	public ContentHandlerAdapter(Object delegate)
	{
		this((VirtualViewerContentHandlerInterface) delegate);
	}

	@Override
	public String getHandlerName()
	{
		return delegate.getClass().getName();
	}

	public ContentHandlerAdapter(VirtualViewerContentHandlerInterface delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public ContentHandlerResult getDocumentInfo(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		return delegate.getDocumentContent(parameters);
	}

	@Override
	public ContentHandlerResult getPageCount(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		return delegate.saveDocumentComponentsAs(parameters);
	}

	@Override
	public ContentHandlerResult getThumbnail(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		return delegate.saveDocumentComponents(parameters);
	}

	@Override
	public ContentHandlerResult	getDocumentContent(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		return delegate.saveDocumentContent(parameters);
	}
	
	@Override
	public boolean isCacheable()
	{
		return delegate instanceof AllAnnotationsInterface;
	}

	// All Annotations Interface

	@Override
	public ContentHandlerResult	getPageImage(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AllAnnotationsInterface)
		{
			return ((AllAnnotationsInterface) delegate).getAllAnnotationsForDocument(parameters);
		}

		return null;
	}

	// Annotations Interface

	@Override
	public ContentHandlerResult getPageText(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AnnotationsInterface)
		{
			return ((AnnotationsInterface) delegate).getAnnotationContent(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult getPageMetadata(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AnnotationsInterface)
		{
			return ((AnnotationsInterface) delegate).getAnnotationNames(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult	getAnnotations(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AnnotationsInterface)
		{
			return ((AnnotationsInterface) delegate).getAnnotationProperties(parameters);
		}

		return null;
	}

	@Override
	public void	setDocumentProperties(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AnnotationsInterface)
		{
			((AnnotationsInterface) delegate).saveAnnotationContent(parameters);
		}
	}

	@Override
	public void	closeDocument(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AnnotationsInterface)
		{
			((AnnotationsInterface) delegate).deleteAnnotation(parameters);
		}
	}
	
	// Available Documents Interface

	@Override
	public ContentHandlerResult	getPageThumbnails(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof AvailableDocumentsInterface)
		{
			return ((AvailableDocumentsInterface) delegate).getAvailableDocumentIds(parameters);
		}

		return null;
	}

	// Bookmarks Interface

	@Override
	public ContentHandlerResult	getPageLinks(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof BookmarksInterface)
		{
			return ((BookmarksInterface) delegate).getBookmarkContent(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult	getPageAnnotations(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof BookmarksInterface)
		{
			return ((BookmarksInterface) delegate).deleteBookmarkContent(parameters);
		}

		return null;
	}
	
	// Cache Validator Interface

	@Override
	public boolean isSparseSupported()
	{
		return	delegate instanceof CacheValidator;
	}
	
	@Override
	public ContentHandlerResult validateCache(ContentHandlerInput parameters)
	{
		if (delegate instanceof CacheValidator)
		{
			return ((CacheValidator) delegate).validateCache(parameters);
		}
		
		return null;
	}

	// Create Document Interface

	@Override
	public ContentHandlerResult	getPageRange(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof CreateDocumentInterface)
		{
			return ((CreateDocumentInterface) delegate).createDocument(parameters);
		}

		return delegate.saveDocumentContent(parameters);
	}

	// Document Notes Interface

	@Override
	public ContentHandlerResult	getPageSize(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof DocumentNotesInterface)
		{
			return ((DocumentNotesInterface) delegate).getNotesContent(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult	getPageForms(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof DocumentNotesInterface)
		{
			return ((DocumentNotesInterface) delegate).deleteNotesContent(parameters);
		}

		return null;
	}

	// Event Subscriber Interface

	@Override
	public void	clearCache(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof EventSubscriberInterface)
		{
			((EventSubscriberInterface) delegate).eventNotification(parameters);
		}
	}

	// Send Document Interface

	@Override
	public ContentHandlerResult	getDocumentProperties(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof SendDocumentInterface)
		{
			return ((SendDocumentInterface) delegate).sendDocumentContent(parameters);
		}

		return null;
	}

	// Watermarks Interface

	@Override
	public ContentHandlerResult	getDocumentOutline(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof WatermarksInterface)
		{
			return ((WatermarksInterface) delegate).getWatermarkContent(parameters);
		}

		return null;
	}

	@Override
	public ContentHandlerResult	getDocumentAttachments(ContentHandlerInput parameters) throws VirtualViewerAPIException
	{
		if (delegate instanceof WatermarksInterface)
		{
			return ((WatermarksInterface) delegate).deleteWatermarkContent(parameters);
		}

		return null;
	}
}
