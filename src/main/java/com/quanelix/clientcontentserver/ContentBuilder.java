/*
 * Turns a content handler's result into a DocumentIdAndContent. setHandlerResult copies the id,
 * display name, element lists, raw bytes, stream, file, external references and metadata out of
 * the result into fields. build then either fills the preloaded object, or wraps those fields as a
 * list of DocumentSource objects, probes a lone source's bytes for a video format, and returns a
 * video or document object. The preloaded path reads the handler result again, so setHandlerResult
 * must run before build there.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.cache.annotation.MediaType;
import com.quanelix.clientcontentserver.video.DetectorRegistry;
import com.quanelix.clientcontentserver.video.VideoDocumentContent;
import com.quanelix.clientcontentserver.video.VideoFormatDetector;
import com.quanelix.common.transport.ExternalReference;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.contentadapter.DocumentSource;
import com.quanelix.contentadapter.FileDocumentSource;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Handles the process of building up and saving content elements to the appropriate
 * places.
 */
public class ContentBuilder {

	//Key information
	private ConversionOptions options;
	/**
	 * Kept from the constructor unless null, in which case resolveDocumentIdentity takes
	 * KEY_DOCUMENT_ID from the result.
	 */
	private String documentId;
	private String displayName;

	//Handler result 
	private ContentHandlerResult handlerResult;

	/**
	 * When non-null, build fills and returns this object instead of creating sources.
	 */
	private DocumentIdAndContent preloadedContent = null;

	//Content information
	private List sparseElements = null;
	private Map metadata = null;
	private List contentElements = null;
	private byte[] rawContent = null;
	private InputStream contentStream = null;
	private File contentFile = null;

	private MediaType contentType;
	/**
	 * Set by determineContentType only when exactly one non-sparse source exists; non-null means a
	 * detector matched.
	 */
	private VideoFormatDetector videoInfo;

	//Loaded content
	private ArrayList<DocumentSource> sources;
	private ArrayList<ExternalReference> externalReferences;

	/**
	 * Constructor
	 */
	public ContentBuilder(String documentId, ConversionOptions options) {
		this.documentId = documentId;
		this.options = options;
	}

	public ContentBuilder setPreloadedContent(DocumentIdAndContent preloadedContent) {
		this.preloadedContent = preloadedContent;
		return this;
	}

	/**
	 * Set the handler result and extract the needed info from it.
	 */
	public ContentBuilder setHandlerResult(ContentHandlerResult handlerResult) {
		this.handlerResult = handlerResult;

		//Extract needed info from result
		resolveDocumentIdentity();
		loadDocumentElements();
		loadExternalReferences();
		loadMetadata();

		return this;
	}

	public ContentBuilder asBuilder() {
		return this;
	}

	/**
	 * Do the actual work of building the document and returning the new object.
	 */
	public DocumentIdAndContent build() throws VirtualViewerAPIException {
		if (preloadedContent != null) {
			return buildPreloadedContent();
		}

		//Create appropriate sources
		if (sparseElements != null) {
			buildSourcesFromSparseElements();
		}
		else if (contentElements != null) {
			buildSourcesFromElements();
		}
		else if ((rawContent == null) && (contentStream == null) && (contentFile == null)) {
			//No content
			sources = new ArrayList<DocumentSource>();
		}
		else {
			buildSourcesFromContent();
		}
		
		determineContentType();

		//Build correct object
		if (contentType == MediaType.Video) {
			return buildVideoContent();
		}
		else {
			return buildDocumentContent();
		}
	}

	/**
	 * Extract the id and display name from the handler result
	 */
	private void resolveDocumentIdentity() {
		if (documentId == null) {
			documentId = (String) handlerResult.get("KEY_DOCUMENT_ID");
		}

		String name = (String) handlerResult.get("KEY_DOCUMENT_DISPLAY_NAME");
		if (name != null) {
			displayName = name;
		}
		else {
			// Without a display name in the result, the id doubles as the display name, possibly
			// null.
			displayName = documentId;
		}
	}

	/**
	 * Load the base document content elements
	 */
	private void loadDocumentElements() {
		sparseElements = handlerResult.getDocumentSparseElements();
		contentElements = handlerResult.getDocumentContentElements();
		rawContent = handlerResult.getDocumentContent();
		contentStream = handlerResult.getDocumentStream();
		contentFile = handlerResult.getDocumentFile();
	}

	/**
	 * Load the external references
	 */
	private void loadExternalReferences() {
		// A missing list leaves an empty, non-null list, and items that are not ExternalReference
		// are skipped.
		List list = (List) handlerResult.get("KEY_EXTERNAL_REFERENCE_CONTENT_ELEMENTS");
		externalReferences = new ArrayList<ExternalReference>();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) instanceof ExternalReference) {
					externalReferences.add((ExternalReference) list.get(i));
				}
			}
		}
	}

	/**
	 * Load the document metadata
	 */
	private void loadMetadata() {
		metadata = (Map) handlerResult.get("KEY_METADATA_HASHTABLE");
	}

	private void determineContentType() {
		//Determine document type
		if ((sparseElements != null) || (sources.size() != 1)) {
			contentType = MediaType.Document;
		}
		else {
			byte[] bytes = sources.get(0).readBytes();
			DetectorRegistry registry = new DetectorRegistry();
			// A null result from the registry means no video format matched these bytes.
			videoInfo = registry.detect(bytes);

			if (videoInfo != null) {
				contentType = MediaType.Video;
			}
			else {
				contentType = MediaType.Document;
			}

		}
	}

	/**
	 * Build the source objects
	 */
	private void buildSourcesFromElements() {
		sources = new ArrayList<DocumentSource>();
		for (int i = 0; i < contentElements.size(); i++) {
			Object obj = contentElements.get(i);
			// Elements of other types are dropped, so sources can be shorter than contentElements
			// and later indexes shift down.
			if (obj instanceof byte[]) {
				byte[] content = (byte[]) obj;
				sources.add(new ByteArrayContent(content));
			}
			else if (obj instanceof InputStream) {
				InputStream stream = (InputStream) obj;
				sources.add(new StreamContent(stream));
			}
		}
	}

	/**
	 * Build the sparse source objects
	 */
	private void buildSourcesFromSparseElements() {
		// Each of these three Integer entries must be present, or intValue throws
		// NullPointerException.
		int firstPageSent = ((Integer) handlerResult.get("KEY_DOCUMENT_SPARSE_PAGE_INDEX"))
				.intValue();
		int pageCount = ((Integer) handlerResult.get("KEY_DOCUMENT_SPARSE_RETURN_PAGE_COUNT"))
				.intValue();
		int totalPageCount = ((Integer) handlerResult.get("KEY_DOCUMENT_SPARSE_TOTAL_PAGE_COUNT"))
				.intValue();

		// Starts with totalPageCount null slots and places returned element i at firstPageSent +
		// i. For example, total 10, index 4 and count 3 fill slots 4 to 6 and leave the rest null.
		sources = new ArrayList<DocumentSource>(Collections.nCopies(totalPageCount, (DocumentSource) null));
		// Loops pageCount times, so sparseElements needs at least pageCount items and
		// firstPageSent + pageCount must not exceed totalPageCount, or an
		// IndexOutOfBoundsException follows.
		for (int i = 0; i < pageCount; i++) {
			Object obj = sparseElements.get(i);
			if (obj instanceof byte[]) {
				byte[] content = (byte[]) obj;
				sources.set(i + firstPageSent, new ByteArrayContent(content));
			}
			else if (obj instanceof InputStream) {
				InputStream stream = (InputStream) obj;
				sources.set(i + firstPageSent, new StreamContent(stream));
			}
			else {
				sources.set(i + firstPageSent, null);
			}
		}
	}

	/**
	 * Build sources from basic content items
	 */
	private void buildSourcesFromContent() {
		sources = new ArrayList<DocumentSource>();

		// Each present item adds one source in the order bytes, stream, file, so the list holds
		// one to three sources.
		if (rawContent != null) {
			ByteArrayContent content = new ByteArrayContent(rawContent);
			sources.add(content);
		}

		if (contentStream != null) {
			StreamContent content = new StreamContent(contentStream);
			sources.add(content);
		}

		if (contentFile != null) {
			FileDocumentSource content = new FileDocumentSource(contentFile);
			sources.add(content);
		}
	}

	private DocumentIdAndContent buildPreloadedContent() throws VirtualViewerAPIException {
		int firstPageSent = ((Integer) handlerResult.get("KEY_DOCUMENT_SPARSE_PAGE_INDEX"))
				.intValue();

		// Fills the cached object from this result's sparse elements at the page offset and
		// returns that same instance.
		preloadedContent.setContentsFromList(sparseElements, firstPageSent, options);
		preloadedContent.loadSnowDocs(options);
		return preloadedContent;
	}
	
	private DocumentIdAndContent buildVideoContent() throws VirtualViewerAPIException {
		VideoDocumentContent content = new VideoDocumentContent(videoInfo, documentId, displayName);
		content.setContents(sources, options, metadata);

		return content;
	}

	public boolean hasSparseElements() {
		return ((sparseElements != null) && (sparseElements.size() > 0));
	}

	/**
	 * Create and load the document objects
	 */
	private DocumentIdAndContent buildDocumentContent() throws VirtualViewerAPIException {
		boolean isSparse = hasSparseElements();
		// isSparse is false for an empty sparse list even though build took the sparse branch for
		// it.
		DocumentIdAndContent content = new DocumentIdAndContent(documentId, displayName, isSparse, contentType);
		content.loadSnowDocsFromList(sources, options);
		content.setContents(sources, options, metadata);
		content.setExternalReferences(externalReferences);
		return content;
	}
}
