package com.quanelix.cache.annotation;

import com.quanelix.cache.DocumentService;
import com.quanelix.clientcontentserver.DocumentIdAndContent;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.contenthandler.VirtualViewerAPIException;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.slf4j.Logger;

/**
 * Builder for <code>AnnotationDocument</code> objects.
 * 
 */
public class VirtualDocumentBuilder
{

	private DocumentService documentService;
	private String documentId;
	private String clientInstanceId;
	private Object context;
	private Integer pageCount;
	private MediaType mediaType = MediaType.Document;
	private boolean includeAnnotations = false;
	private boolean includeBookmarks = false;
	private boolean includeWatermarks = false;
	private boolean includePages = false;
	private boolean allowVirtual = false;
	private boolean expandElements = false;
	private boolean compound = false;

	/**
	 * Constructor
	 * 
	 * @param documentId
	 *            the ID of the document the caller wishes to retrieve (may be
	 *            real or virtual)
	 * @param clientInstanceId
	 *            the client instance the document is read for
	 * @param context
	 *            the request, handed on to the content handler
	 * @param documentService
	 *            the object to use to retrieve document information
	 */
	public VirtualDocumentBuilder(String documentId, String clientInstanceId,
	        Object context, DocumentService documentService)
	{
		super();
		this.documentId = documentId;
		this.clientInstanceId = clientInstanceId;
		this.context = context;
		this.documentService = documentService;
	}

	/**
	 * Sets the value of the <code>documentId</code> member.
	 * 
	 * @param documentId
	 *            the document ID to use for the new object
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setDocumentId(String documentId)
	{
		this.documentId = documentId;
		return this;
	}

	/**
	 * Sets the client instance the document is read for.
	 * 
	 * @param clientInstanceId
	 *            the client instance the document is read for
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setClientInstanceId(String clientInstanceId)
	{
		this.clientInstanceId = clientInstanceId;
		return this;
	}

	/**
	 * Sets the <code>pageCount</code> member.
	 * 
	 * @param pageCount the number of pages in the document
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setPageCount(Integer pageCount)
	{
		this.pageCount = pageCount;
		return this;
	}

	/**
	 * Sets the value of the <code>mediaType</code> member.
	 * 
	 * @param mediaType
	 *            the media type to use for the new object
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setMediaType(MediaType mediaType)
	{
		this.mediaType = mediaType;
		return this;
	}

	/**
	 * Determines whether the document will include annotations.
	 * 
	 * @param includeAnnotations
	 *            boolean value to determine annotation inclusion (default value
	 *            is false)
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setIncludeAnnotations(
	        boolean includeAnnotations)
	{
		this.includeAnnotations = includeAnnotations;
		return this;
	}

	/**
	 * Determines whether the document will include bookmarks
	 * 
	 * @param includeBookmarks
	 *            boolean value to determine bookmark inclusion (default value
	 *            is false)
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setIncludeBookmarks(boolean includeBookmarks)
	{
		this.includeBookmarks = includeBookmarks;
		return this;
	}

	/**
	 * Determines whether the document will include watermarks
	 * 
	 * @param includeWatermarks
	 *            boolean value to determine watermark inclusion (default value
	 *            is false)
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setIncludeWatermarks(
	        boolean includeWatermarks)
	{
		this.includeWatermarks = includeWatermarks;
		return this;
	}

	/**
	 * Determines whether the document will include any local page data
	 * 
	 * @param includePages
	 *            boolean value to determine page inclusion (default value is
	 *            false)
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setIncludePages(boolean includePages)
	{
		this.includePages = includePages;
		return this;
	}

	/**
	 * Sets the value of the <code>allowVirtual</code> member.
	 * 
	 * @param allowVirtual
	 *            true allows virtual documents to be created.
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setAllowVirtual(boolean allowVirtual)
	{
		this.allowVirtual = allowVirtual;
		return this;
	}

	/**
	 * Sets the value of the <code>expandElements</code> member.
	 * 
	 * @param expandElements
	 *            true if the elements that make up the source document
	 *            should be retrieved.
	 *            
	 * @return this, to facilitate method chaining
	 */
	public VirtualDocumentBuilder setExpandElements(boolean expandElements)
	{
		this.expandElements = expandElements;
		return this;
	}

	/**
	 * Creates the document.
	 * 
	 * @return the new document object
	 * @throws VirtualViewerAPIException 
	 */
	public AnnotationDocument build() throws VirtualViewerAPIException
	{
		// The ID must be non-null, because isVirtualDocumentId calls startsWith on it. A virtual
		// ID is rejected unless setAllowVirtual(true) was called first.
		if (isVirtualDocumentId(documentId))
		{
			if (!allowVirtual)
				throw new VirtualViewerAPIException("Unexpected Virtual Document ID");
			return buildVirtual();
		}

		return buildStandard();
	}

	/**
	 * implementation of build() method for virtual documents.
	 * @return created document.
	 * @throws VirtualViewerAPIException 
	 */
	private AnnotationDocument buildVirtual() throws VirtualViewerAPIException
	{
		AnnotationDocument doc = new AnnotationDocument(documentId);
		addElements(doc);
		if (expandElements)
		{
			addElementData(doc);
		}
		// A virtual document always gets the Document view mode, whatever mediaType was set on the
		// builder.
		doc.setViewMode(MediaType.Document);
		return doc;
	}

	/**
	 * implementation of build() method for standard documents.
	 * 
	 * @return created document.
	 * @throws VirtualViewerAPIException 
	 */
	private AnnotationDocument buildStandard() throws VirtualViewerAPIException
	{
		AnnotationDocument doc = new AnnotationDocument(documentId);

		// If video mediaType compound set to false
  		if ((mediaType == null) || (mediaType == MediaType.Document && (pageCount == null || pageCount.intValue() <= 0)))
		{
			// The service is consulted only when mediaType is null, or when it is Document with no
			// positive page count. The lookup overwrites both mediaType and pageCount. compound is
			// set only here, so a caller that supplies both values gets an unlocked document.
			DocumentIdAndContent dic = documentService.resolveDocument(clientInstanceId, documentId, null, context);
			mediaType = dic.getMediaType();
			pageCount = dic.getPageCount();
			// Consider the doc compound if it is sparse or there are multiple elements
			compound = dic.isSparse() || dic.getContentCount() > 1;
		}
  		
  		// Only Document media gets a page list and the optional data; any other media type skips
  		// the whole block.
  		if (mediaType == MediaType.Document)
  		{
  			// A count of zero or less leaves the page list as the constructor made it.
  			if (pageCount.intValue() > 0)
  			{
  				doc.resetPages(pageCount.intValue());
  			}
  			if (includeAnnotations)
  				addAnnotations(doc);
  			if (includeBookmarks)
  				addBookmarks(doc);
  			if (includeWatermarks)
  				addWatermarks(doc);
  			// addPages passes doc.size() to the service, so it must run after resetPages.
  			if (includePages)
  				addPages(doc);
  		}
		doc.setViewMode(mediaType);
		// The locked flag carries the compound result; DocumentJson writes it as
		// isCompoundDocument.
		doc.setCompoundDocument(compound);
		
		return doc;
	}

	/**
	 * Determine whether the specified document ID is a virtual document ID.
	 * 
	 * @param id the document ID to examine
	 * @return true if this is a virtual document ID; false if it is not.
	 */
	private boolean isVirtualDocumentId(String id)
	{
		// The prefix match is case-sensitive.
		return id.startsWith("VirtualDocument:");
	}

	/**
	 * Helper method to add the page data from the annotations document
	 * 
	 * @param doc
	 *            the document to update
	 * @throws VirtualViewerAPIException 
	 */
	private void addAnnotations(AnnotationDocument doc) throws VirtualViewerAPIException
	{
		String s = documentService.getBookmarksXml(documentId, clientInstanceId,
		        context);
		doc.parseBookmarksXml(s);
	}

	/**
	 * Helper method to add bookmark data
	 * 
	 * @param doc
	 *            the document to update
	 * @throws VirtualViewerAPIException 
	 */
	private void addBookmarks(AnnotationDocument doc) throws VirtualViewerAPIException
	{
		doc.setNotesXml(documentService.getNotesXml(documentId,
		        clientInstanceId, context));
	}

	/**
	 * Helper method to add watermark data
	 * 
	 * @param doc
	 *            the document to update
	 * @throws VirtualViewerAPIException 
	 */
	private void addWatermarks(AnnotationDocument doc) throws VirtualViewerAPIException
	{
		String s = documentService.getWatermarksJson(documentId, clientInstanceId,
		        context);

		// A null or empty string adds no watermark index. Otherwise the string must be a JSON
		// array, and a malformed one throws out of build().
		if (s != null && !s.isEmpty())
		{
			JSONArray marks = new JSONArray(s);
			doc.setWatermarks(new WatermarkCollection(marks));
		}
	}

	/**
	 * Helper method to add page attributes
	 * 
	 * @param doc
	 *            the document to update
	 * @throws VirtualViewerAPIException 
	 */
	private void addPages(AnnotationDocument doc) throws VirtualViewerAPIException
	{
		ConditionalAnnotationLayer[] pcdl = documentService.getAnnotationLayers(
		        documentId, clientInstanceId, doc.size(), context);

		// A null result leaves the page data unchanged.
		if (pcdl != null)
		{
			doc.applyLayers(pcdl);
		}
	}

	/**
	 * Adds a page reference for each page selected by the comma-separated
	 * elements of the virtual document ID.
	 * 
	 * @param doc
	 *            the document to update
	 * @throws VirtualViewerAPIException 
	 */
	private void addElements(AnnotationDocument doc) throws VirtualViewerAPIException
	{
		Logger logger = SnowLoggerFactory.getLogger(VirtualDocumentBuilder.class);
		
		// Elements follow the first colon, separated by commas, each "id", "id[n]" or "id[n-m]".
		// For example, "VirtualDocument:a[2-4],b" adds pages 2 to 4 of a (indexes 1, 2, 3), then
		// every page of b.
		String substr = documentId.substring(documentId.indexOf(':') + 1);
		StringTokenizer st = new StringTokenizer(substr, ",");
		while (st.hasMoreTokens())
		{
			try
			{
				int startPage, endPage;
				String pageRange = st.nextToken();
				int starty = pageRange.indexOf('[');
				String docId;
				if (starty != -1)
				{
					docId = pageRange.substring(0, starty);
				}
				else
				{
					docId = pageRange;
				}
				DocumentIdAndContent contentIds = null;
				try
				{
					contentIds = documentService.resolveDocument(clientInstanceId,
					        docId, null, context);
				}
				catch (VirtualViewerAPIException ex)
				{
					// A failed lookup is only logged; the element then falls back to a single page
					// (index 0) below.
					logger
		                .error(
		                        "Error retrieving part of virtual document: ({}) of {}",
		                        new Object[] { docId, substr, ex });
				}

				if (contentIds != null
				        && contentIds.getMediaType() != MediaType.Document)
				{
					// A non-Document element aborts the whole build, because only
					// NumberFormatException is caught per element.
					throw new VirtualViewerAPIException(
					        "Virtual documents do not support video or audio files.");
				}
				if (contentIds == null)
				{
					// Use default values
					startPage = 1;
					endPage = 1;
				}
				else
				{
					if (starty != -1)
					{
						// The selector is the text between '[' and the first ']'.
						int endy = pageRange.indexOf(']');
						String pageSelector = pageRange
						        .substring(starty + 1, endy);
						int dash = pageSelector.indexOf('-');
						if (dash == -1)
						{
							// A non-numeric selector, or an empty side such as "3-", throws
							// NumberFormatException. The catch below then skips only this element.
							startPage = Integer.parseInt(pageSelector);
							endPage = startPage;
						}
						else
						{
							startPage = Integer.parseInt(pageSelector
							        .substring(0, dash));
							endPage = Integer.parseInt(pageSelector
							        .substring(dash + 1));
						}
						int elementPageCount = contentIds.getPageCount();
						// The range is clamped to 1..element page count, so [0-99] on a 5-page
						// element gives pages 1 to 5. If start ends up above end, as with [7] on 5
						// pages, no pages are added.
						startPage = Math.max(startPage, 1);
						endPage = Math.min(endPage, elementPageCount);
					}
					else
					{
						startPage = 1;
						endPage = contentIds.getPageCount();
					}
				}

				// Page indexes are one less than page numbers
				for (int ndx = startPage; ndx < endPage + 1; ndx++)
				{
					// ServerReferencePageData stores the index as a short.
					doc.add(
					        new ServerReferencePageData(ndx - 1, docId, false));
				}
			}
			catch (NumberFormatException e)
			{
				logger
				        .warn(
				                "Exception encountered while creating virtual document element; skipping to next element",
				                e);
			}
		}
		// Pages built from the ID count as unmodified, so the new document is not dirty.
		doc.setPagesModified(false);
	}
	
	/**
	 * Retrieves the content info of each distinct element document of the
	 * virtual document ID and applies it to the document.
	 * 
	 * @param doc
	 *            the document to update
	 * @throws VirtualViewerAPIException 
	 */
	private void addElementData(AnnotationDocument doc) throws VirtualViewerAPIException
	{
		HashMap<String, ConditionalAnnotationLayer[]> documents = 
			new HashMap<String, ConditionalAnnotationLayer[]>();
		
		String substr = documentId.substring(documentId.indexOf(':') + 1);
		StringTokenizer st = new StringTokenizer(substr, ",");
		while (st.hasMoreTokens())
		{
			String pageRange = st.nextToken();
			int starty = pageRange.indexOf('[');
			String docId;
			if (starty != -1)
			{
				docId = pageRange.substring(0, starty);
			}
			else
			{
				docId = pageRange;
			}
			// The map removes duplicates, so each element document is queried once even if it
			// appears in several ranges.
			documents.put(docId, null);
		}
		
		for (String docId : documents.keySet())
		{
			// Replacing the value of an existing key is not a structural change, so the keySet
			// iteration stays valid. The page count covers the highest page index of this element
			// among the virtual document's pages.
			int pageCount = 0;
			for (ServerReferencePageData page : doc)
			{
				if (page.getDocumentId().equals(docId))
				{
					pageCount = Math.max(pageCount, page.getPageIndex() + 1);
				}
			}
			documents.put(docId, documentService.getAnnotationLayers(
			        docId, clientInstanceId, pageCount, context));
		}
			
		doc.applyLayerMap(documents);
		
	}
}
