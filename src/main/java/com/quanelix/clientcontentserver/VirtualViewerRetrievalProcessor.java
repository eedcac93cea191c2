/*
 * Serves document pages, thumbnails, SVG output, text search, text rectangles and annotation
 * layers to a viewer servlet. Raw content comes from a content handler and is held in a shared
 * document cache. The page, thumbnail, search and text-rectangle methods get content through
 * resolveDocument, which returns usable cached content or fetches it (sparse content may hold only
 * some pages) and stores it. They then take a per-page stream, file or SnowDoc and drive a
 * RasterMaster to detect the format and either pass bytes through or decompress them. Annotation
 * layers are fetched by one of three strategies; search also uses them to drop hits under
 * redactions. Each processor registers itself under its servlet name in a static map, which lets
 * static helpers such as fetchServerAnnotation reach the right content handler.
 */
package com.quanelix.clientcontentserver;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.ErrorCodes;
import Snow.Format;
import Snow.FormatHash;
import Snow.IMG_RECT;
import Snow.SANN_RECT;
import Snow.SNBD_SEARCH_RESULT;
import Snow.SnowURLEncoder;
import Snow.SnowXMLWriter;

import com.quanelix.cache.ByteArrayStore;
import com.quanelix.cache.BytePageSource;
import com.quanelix.cache.DocumentService;
import com.quanelix.cache.NamedRect;
import com.quanelix.cache.PageData;
import com.quanelix.cache.PageLabel;
import com.quanelix.cache.PageList;
import com.quanelix.cache.PageSource;
import com.quanelix.cache.RasterPageSource;
import com.quanelix.cache.SearchHit;
import com.quanelix.cache.SearchResult;
import com.quanelix.cache.annotation.AnnotationDocument;
import com.quanelix.cache.annotation.ConditionalAnnotationLayer;
import com.quanelix.cache.annotation.LayerSource;
import com.quanelix.cache.annotation.MediaType;
import com.quanelix.cache.annotation.OcrHelper;
import com.quanelix.cache.annotation.ServerReferencePageData;
import com.quanelix.cache.annotation.SnowAnnotationPageData;
import com.quanelix.common.transport.AnnotationLayer;
import com.quanelix.common.transport.ExternalReference;
import com.quanelix.common.transport.VirtualViewerSnowAnn;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.LRUHashtable;
import com.quanelix.common.utils.RasterMaster;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.contentadapter.DocumentException;
import com.quanelix.contentadapter.KeyValue;
import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.contenthandler.interfaces.CacheValidator;
import com.quanelix.rastermaster.AsciiAttributes;
import com.quanelix.rastermaster.SnowDoc;
import com.quanelix.rastermaster.exceptions.PageNotFoundException;
import com.quanelix.rastermaster.exceptions.SnowException;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

public class VirtualViewerRetrievalProcessor implements DocumentService{
	public static final int PAGE_BYTE_LIMIT = 40000;
	public static final int ANNOTATION_BYTE_LIMIT = 600000;
	public static final int THUMBNAIL_BYTE_LIMIT = 40000;
    private static final String UNSUPPORTED_ANNOTATIONS_MESSAGE = "Annotations not supported for Virtual Documents. Returning an empty AnnotationData[] array";
    private static final String VIRTUAL_DOCUMENT_PREFIX = "VirtualDocument:";
	private static Logger logger = SnowLoggerFactory.getLogger(VirtualViewerRetrievalProcessor.class);
	/**
	 * Pixel budget that decompressImage uses when the configuration applies a pixel limit to a
	 * format. A page whose width times height exceeds it, and that has more than 1 bit per pixel,
	 * is decompressed at a reduced size. The field is static and public, so one value is shared by
	 * every processor in the JVM.
	 */
	public static long maxPixels = 0;
	
	/**
	 * Created on the first registration. Maps a servlet name to the processor built for it; a
	 * later processor constructed with the same name replaces the earlier entry.
	 */
	private static Map<String, VirtualViewerRetrievalProcessor> processorsByServlet;

	/**
	 * Raw annotation layer bytes, keyed by client instance id, document id and annotation key
	 * joined together. ensureAnnotationCache creates it lazily and getAnnotationsViaAll fills it.
	 */
	private static LRUHashtable<String, byte[]> annotationDataCache;

	/**
	 * Called from the constructor before any other setup, so a processor can be found through
	 * getProcessor as soon as it is built.
	 */
	private static void registerProcessor(String servletName , VirtualViewerRetrievalProcessor processor) {
		if (processorsByServlet == null) {
			processorsByServlet = new HashMap<String, VirtualViewerRetrievalProcessor>();
		}
		processorsByServlet.put(servletName, processor);
	}

	/**
	 * @param servletName The name of ths servlet instance 
	 * @return the VirtualViewerRetrievalProcessor instance 'registered' in this VM to support a VirtualViewerRetrievalServlet
	 * instance by the provided servlet name.
	 */
	public static VirtualViewerRetrievalProcessor getProcessor(String servletName) throws VirtualViewerAPIException {
		// If no processor has been constructed yet, the map is still null and the lookup throws
		// instead of returning null.
		if (processorsByServlet == null) {
			throw new VirtualViewerAPIException("Processor cache not set - could not retrieve processor");
		}
		VirtualViewerRetrievalProcessor processor = processorsByServlet.get(servletName);
		// An unknown servlet name still resolves when exactly one processor is registered in the
		// JVM, and that processor is returned. If two or more are registered and none matches the
		// name, the lookup throws.
		if (processor == null) {
			Collection<VirtualViewerRetrievalProcessor> processors = processorsByServlet.values();
			if (processors.size() == 1) {
				logger.info("Returning the only contentHandler in this JVM");
				processor = processors.iterator().next();
			} else {
				throw new VirtualViewerAPIException("No VirtualViewerRetrievalProcessor defined for servlet: " + servletName);
			}
		}
		return processor;
	}
	
	/**
	 * Taken from the configuration. Serves document content, annotation names, properties and
	 * content, watermarks, bookmarks, notes, document lists and event notifications.
	 */
	private ContentHandler contentHandler;
	private ConversionOptions config;
	String servletName = "";
	/**
	 * While this is null, getCacheRootPath falls back to the server temp directory.
	 */
	private String baseUrl = null;
	/**
	 * Built in the constructor around the configured document cache. resolveDocument reads from
	 * it, resolveDocumentContent writes to it, and removeCachedDocument clears entries from it.
	 */
	private DocumentCacheManager contentCache;
	/**
	 * Produces thumbnail bytes for content whose media type is not Document.
	 */
	private ContentProvider thumbnailGenerator;

	public ContentHandler getContentHandler() {
		return contentHandler;
	}
	
	/**
	 * Setup order matters: registration happens before the content handler is read, and the cache
	 * manager is built only after the validator has been chosen.
	 */
	public VirtualViewerRetrievalProcessor(String servletName, ConversionOptions config) {
		this.servletName = servletName;
		registerProcessor(servletName, this);
		this.contentHandler = config.getContentHandler();
		ContentRegistry.register(servletName, config);
		this.config = config;
		// By default the content handler validates cache entries itself. It is wrapped in a
		// CachingValidator over the existence cache only when the handler supports cache
		// validation and an existence cache is configured.
		CacheValidator validator = contentHandler;
		if (contentHandler.supportsCacheValidation() && this.config.getExistenceCache() != null) {
			validator = new CachingValidator(contentHandler, this.config.getExistenceCache());
		}
		this.contentCache = new DocumentCacheManager(this.config.getDocumentCache(), logger, validator);
		this.thumbnailGenerator = new ContentProvider(config);
	}

	/**
	 * Returns false when OCR is disabled and true when an OCR result is already cached. Unless
	 * forceOcr is set, it also returns true when the document already has searchable text. Only in
	 * the remaining case is OCR run on the first content element, and the result is true when that
	 * OCR produced at least one byte.
	 */
	@Override
	public boolean performOcr(RasterMaster master, String documentId, 
			String clientInstanceId, boolean forceOcr, Object httpServletRequest) throws VirtualViewerAPIException {
		OcrHelper ocrHelper = new OcrHelper(master, config);
		logger.info("performOCR on Document {}", documentId);
		if (!ocrHelper.isOcrEnabled()) {
			return false;
		}
		if (!ocrHelper.hasCachedOcr(documentId, clientInstanceId, httpServletRequest)) {
			if (!forceOcr) {
				if (isDocumentSearchable(documentId, clientInstanceId, httpServletRequest, ocrHelper)) {
					return true;
				}
			}
			// Page 0 is requested, so sparse content is fetched to include at least the first page
			// before its first element is OCRed.
			DocumentIdAndContent content = this.resolveDocument(clientInstanceId, documentId, 0, httpServletRequest);
			return ocrHelper.performOcr(content, clientInstanceId, httpServletRequest, content.getContentBytes(0)).length > 0;
		} else {
			return true;
		}
	}
	
	/**
	 * A configuration failure, which happens for a negative filetype, is logged and ends the
	 * method early. The master keeps whatever settings it already had and the search carries on.
	 */
	private void configureSearchRaster(RasterMaster master, int filetype){
		try {
			configureRasterForFiletype(filetype, master);
		} catch (VirtualViewerAPIException e) {
			logger.error("Error configuring search", e);
			return;
		}
		// Filetype 38 also needs the configured ASCII layout. These are the same values
		// applyAsciiAttributes sets on the rendering path.
		if (filetype == 38) {
			AsciiAttributes a = config.getAsciiAttributes();
			master.IMGLOW_set_ascii_attributes(a.XDpi, a.YDpi, a.leftMargin, a.rightMargin, a.topMargin, a.bottomMargin, a.tabStop, a.pageWidth, a.pageHeight, a.pointSize, a.charsPerLine,
												a.linesPerPage, a.weight, a.italic, a.typeFace, a.lineSpacing, a.charSpacing);
		}
	}
	
	/**
	 * Searches annotation-document positions startIndex through endIndex inclusive; each position
	 * maps to a page of some underlying document. Loaded content, its searchability and its
	 * annotation layers are reused across consecutive positions of the same document. They are
	 * reloaded when the document changes or when sparse content lacks the page. Hits that overlap
	 * a redaction layer with permission level below 40 are dropped.
	 */
	@Override
	public SearchResult searchPages(String text,
			AnnotationDocument annDoc,
			String clientInstanceId, 
			int startIndex,
			int endIndex, 
			boolean matchCase,
			boolean wantOCR, 
			boolean includeTextContext, 
			Object httpServletRequest) throws VirtualViewerAPIException {
		
		RasterMaster master = new RasterMaster();
		
		logger.trace("searchDocument: {} on Document {}", text, annDoc.getViewMode());
		
		OcrHelper ocrHelper = new OcrHelper(master, config);
		
		int pageCount = annDoc.size();
		
		// An endIndex of -1, or one at or past the page count, is clamped to the last page. For
		// example, with 5 pages and endIndex -1 the loop runs from startIndex through 4.
		if (endIndex == -1 || endIndex >= pageCount) {
			endIndex = pageCount - 1;
		}
		
		logger.trace("pageCount: {}", pageCount);
		int page = startIndex;
		
		SearchResult allHits = new SearchResult(text);
		
		// These variables persist across loop iterations. content, models, skipPage and
		// pageIsSearchable are reset only when new content is loaded.
		DocumentIdAndContent content = null;
		ConditionalAnnotationLayer[] models = null;
		DataInputStream inputStream = null;
		double nPWidth = 0;
		double nPHeight = 0;
		boolean skipPage = false;
		int format = 0;
		int inputResolution = 0;
		boolean pageIsSearchable = true;
		SnowDoc snowDoc = null;
		int contentType;
		
		while (page <= endIndex) {
			logger.trace("index of search batch: {}", page);
			ServerReferencePageData pageModel = annDoc.getPage(page);
			
			// A missing position in the annotation document aborts the whole search instead of
			// skipping that position.
			if (null == pageModel){
				throw new VirtualViewerAPIException("Attempted to search a page that does not exist.");
			}
			
			String documentIdToSearch = pageModel.getDocumentId();
			int pageIndex = pageModel.getPageIndex();
			
			logger.trace("Searching page {} of document {}", pageIndex, documentIdToSearch);
			
			
			// Reload when nothing is loaded yet, when this position belongs to another document,
			// or when sparse content does not hold pageIndex.
			if (null == content || !documentIdToSearch.equals(content.getDocumentId()) || !content.hasContent(pageIndex)) {
				// A reload clears models, so layers are fetched again for the new document. It
				// also sets skipPage back to false and recomputes pageIsSearchable from this
				// page's stream or SnowDoc.
				content = resolveDocument(clientInstanceId, documentIdToSearch, Integer.valueOf(0), httpServletRequest);
				skipPage = false;
				models = null;
				snowDoc = content.getSnowDocForPage(pageIndex);
				inputStream = content.getDataInputStreamForPage(pageIndex);
				pageIsSearchable = isPageSearchable(documentIdToSearch, inputStream, snowDoc, clientInstanceId, httpServletRequest, ocrHelper);
			}
			
			// 1 for sparse or multi-part content, 0 otherwise
			contentType = content.isSparse() || content.getContentCount() > 1 ? 1 : 0;
			
			// Cached OCR output is used only when contentType is 0, meaning single-part,
			// non-sparse content. The cached stream is then searched as format 59, whatever the
			// source format was.
			if (ocrHelper.isOcrEnabled() && ocrHelper.hasCachedOcr(documentIdToSearch, clientInstanceId, httpServletRequest) && contentType == 0) {
					inputStream = ocrHelper.getCachedOcrStream(documentIdToSearch, clientInstanceId, httpServletRequest);
					format = 59;

			} else if (pageIsSearchable){
				// A searchable page is searched from its native data. The format is sniffed from
				// the stream and the dpi comes from configuration. When there is only a SnowDoc,
				// both come from the SnowDoc instead.
				snowDoc = content.getSnowDocForPage(pageIndex);
				inputStream = content.getDataInputStreamForPage(pageIndex);
				if (inputStream != null) {
					format = master.IMGLOW_get_filetype(inputStream);
					inputResolution = config.getDpiForFormat(format);
				} else if (snowDoc != null){
					format = snowDoc.fileType;
					inputResolution = snowDoc.resolution();
				}
			} else if (ocrHelper.isOcrEnabled() && wantOCR) {
				// An unsearchable page is OCRed on demand when OCR is enabled and the caller asked
				// for it. The source dpi is read from the current stream before that stream is
				// replaced by the OCR stream. snowDoc is cleared so the search reads the OCR
				// output as format 59.
				master.IMGLOW_get_fileinfo(inputStream, 0);
				inputResolution = master.getXdpi();
				inputStream = ocrHelper.getOcrStream(content,
						clientInstanceId, httpServletRequest, content.getContentBytes(content.getContentIndex(pageIndex)));
				snowDoc = null;
				format = 59;
			} else {
				// skipPage stays set until new content is loaded.
				logger.trace("Document {} is not searchable and OCR is disabled. Skipping page {}", documentIdToSearch, page);
				skipPage = true;
			}
			if (!skipPage) {
				// The configured width and height for the chosen format are passed to the search
				// together with the dpi.
				nPWidth = config.getWidthForFormat(format);
				nPHeight = config.getHeightForFormat(format);

				configureSearchRaster(master, format);
				
				SNBD_SEARCH_RESULT[] searchHits = DocumentText.searchDocument(master, content, snowDoc, text, matchCase, includeTextContext, pageIndex, inputStream, inputResolution, format, nPWidth, nPHeight);
				if (searchHits != null && searchHits.length > 0) {
					// Layers are fetched lazily, only once a page of this document has a hit. They
					// are then reused for later hits until different content is loaded.
					if (null == models) {
						models = getAnnotationLayers(documentIdToSearch, clientInstanceId, content.getPageCount(), httpServletRequest);
					}
					for (SNBD_SEARCH_RESULT aHit : searchHits) {
						// The hit records the annotation-document position page, while the
						// redaction check below works with pageIndex within the underlying
						// document.
						SearchHit hit = new SearchHit(aHit, page);
						logger.trace("Search hit on pageIndex={} of document {}", pageIndex, documentIdToSearch);

						boolean omitDueToRedaction = false;
						// The index advances at the bottom of the loop body. Only layers that are
						// redactions, have a permission level below 40, and have annotations on
						// pageIndex are consulted.
						for (int j = 0; j < models.length ; ) {
							if (models[j].isRedaction() && models[j].getPermissionLevel() < 40) {
								if (models[j].conditions[pageIndex].hasAnnotations()) {
									// For every hit, the redaction annotation is fetched fresh
									// from the content handler through getAnnotation, which
									// applies the split-by-page layer naming when that is
									// configured.
									VirtualViewerSnowAnn redactionAnnotation = getAnnotation(clientInstanceId, documentIdToSearch, models[j].getAnnotationId(), pageIndex, httpServletRequest);
									if (redactionAnnotation != null) {
										ANN_GRAPHIC_STRUCT ann_fcs = redactionAnnotation.ann_fcs;
										// ann_fcs is a linked list of shapes. Each shape's bounds
										// are copied into an IMG_RECT so that rectsIntersect can
										// compare them with every rectangle of the hit.
										do {
											SANN_RECT rc = ann_fcs.rc;
											IMG_RECT redactionRect = new IMG_RECT();
											redactionRect.left = rc.left;
											redactionRect.right = rc.right;
											redactionRect.top = rc.top;
											redactionRect.bottom = rc.bottom;
											SNBD_SEARCH_RESULT searchResult = hit.getResult();
											//if any of the search hit rectangles intersect with the redaction...
											for (int i = 0; i < searchResult.rc.length; i++) {
												if (VirtualViewerRetrievalProcessor.rectsIntersect(redactionRect, searchResult.rc[i])) {
													omitDueToRedaction = true;
													break;
												}
											}
											// Stop walking shapes at the first overlap. The layer
											// loop keeps running, but once the flag is true
											// nothing clears it.
											if (omitDueToRedaction){
												break;
											}										
											ann_fcs = ann_fcs.next;	//continue the loop if there is another redaction on this page						
										} while (ann_fcs != null);
									}
								}
							}
							j++;							
						}
						if (!omitDueToRedaction){
							allHits.addHit(hit);							
						} else {
							logger.trace("Omitting redacted search hit: {} for page {} of document {}", hit, page, documentIdToSearch);
						}
					}
				}
			}

			page++;
		}
		
		return allHits;
	}

	/**
	 * Edges count as inclusive, so rectangles that only touch still intersect. For example, rect1
	 * with left 10 and right 20 against rect2 with left 20 and right 30 gives 20 <= 20 and 30 >=
	 * 10; the same test is then made on top and bottom.
	 */
	private static boolean rectsIntersect(IMG_RECT rect1, IMG_RECT rect2){
		return ((rect2.left <= rect1.right) &&
				(rect2.right >= rect1.left) && 
				(rect2.top <= rect1.bottom) &&
				(rect2.bottom >= rect1.top));
	}

	/**
	 * Decides whether the page should be sent as SVG. The answer is true only when the detected
	 * format is SVG-capable and, for format 59, the page is not purely an image. The filetype is
	 * taken from the SnowDoc first, then by sniffing the stream, then from the file. If none
	 * exists it stays -38, and any negative value is turned into the configured error message and
	 * thrown.
	 */
	@Override
	public boolean verifyPage(DocumentIdAndContent content, String clientInstanceId, RasterMaster master, int pageIndex) throws VirtualViewerAPIException {
		DataInputStream inputStream = content.getDataInputStreamForPage(pageIndex);
		File file = content.getFileForPage(pageIndex);
		SnowDoc snowDoc = content.getSnowDocForPage(pageIndex);
		int internalPageId = content.getPageOffset(pageIndex);
		int filetype = -38;
		if (snowDoc != null) {
			filetype = snowDoc.fileType;
		} else if (inputStream != null) {
			filetype = master.IMGLOW_get_filetype(inputStream);
		} else if (file != null) {
			filetype = master.IMGLOW_get_filetype(file.getAbsolutePath());
		}
		
		if (filetype < 0) {
			String msg = formatErrorMessage(config.getErrorMessageFormat(),
					ErrorCodes.getErrorMessage(filetype),
					content.getDocumentId(), clientInstanceId);
			throw new VirtualViewerAPIException(msg);
		}
		boolean svgPreferenceOverridden = false;
		if (filetype == 59) {
			// a PDF page that is only an image is shown as raster instead of SVG
			boolean isPageImage = master.IMGLOW_page_is_image(ClientServerIO.getBytes(inputStream), internalPageId);
			if (isPageImage) {
				svgPreferenceOverridden = true;
				logger.info("SVG preference overridden; displaying raster for page in {}", content.getDocumentId());
			}
		}
		Format format = FormatHash.getInstance().getFormat(filetype);

		return format.isSVGable() && !svgPreferenceOverridden;
	}

	/**
	 * Resolves content with this page requested, so sparse content is fetched to cover it, and
	 * then renders from that content.
	 */
	@Override
	public PageData openPage(String documentId,
			String clientInstanceId, RasterMaster master, int pageIndex, boolean allowUnsupportedFormatLoad, Object httpServletRequest) throws VirtualViewerAPIException {
		DocumentIdAndContent content = resolveDocument(clientInstanceId, documentId, Integer.valueOf(pageIndex), httpServletRequest);
		return openPageFromContent(content, clientInstanceId, master, pageIndex, allowUnsupportedFormatLoad, httpServletRequest);
	}

	/**
	 * Null content gives a null result instead of an exception. Label, name, cache size and
	 * metadata are copied from the content first; renderPage then fills in the format, page count
	 * and source.
	 */
	@Override
	public PageData openPageFromContent(DocumentIdAndContent content, String clientInstanceId,
			RasterMaster master, int index, boolean allowUnsupportedFormatLoad, Object httpServletRequest) throws VirtualViewerAPIException {
		if (content == null){
			return null;
		}
		String documentId = content.getDocumentId();
		PageData pageData = new PageData();
		logger.trace("getImage: {}, page index={}", documentId, index);
		pageData.setLabel(content.getDisplayName());
		pageData.setSizeInCache(content.getSizeInCache());
		pageData.setName(content.getDocumentId());
		pageData.setAttributes(content.getMetadata());
		renderPage(documentId, content, master, pageData, index, clientInstanceId, httpServletRequest);
		return pageData;
	}

	/**
	 * Stack printing in the raster library follows the logger's debug level.
	 */
	private void applyRasterSettings(RasterMaster master) {
		config.applyOverlaySettings(master);
		config.applyFontMapPath(master);
		config.applyShowExchangeInfo(master);
		if (logger.isDebugEnabled()) {
			master.setPrintStack(true);
		} else {
			master.setPrintStack(false);
		}
	}

	private void applyAsciiAttributes(RasterMaster master) {
		AsciiAttributes a = config.getAsciiAttributes();
		master.IMGLOW_set_ascii_attributes(a.XDpi, a.YDpi, a.leftMargin, a.rightMargin, a.topMargin, a.bottomMargin, a.tabStop, a.pageWidth, a.pageHeight, a.pointSize, a.charsPerLine,
											a.linesPerPage, a.weight, a.italic, a.typeFace, a.lineSpacing, a.charSpacing);
	}

	/**
	 * Passing zeros makes applyRasterConfiguration take every value from the per-format
	 * configuration.
	 */
	private void configureRasterForFiletype(int filetype, RasterMaster master) throws VirtualViewerAPIException{
		applyRasterConfiguration(filetype, master, 0, 0, 0, 0);
	}
	
	/**
	 * Each argument left at 0 is replaced by the configured value for the filetype. If width or
	 * height is still 0 after that, the overload without a page size is used. A negative filetype
	 * throws before anything is set on the master.
	 */
	private void applyRasterConfiguration(int filetype, RasterMaster master, double pageWidth, double pageHeight, int resolution, int bitsperpixel) throws VirtualViewerAPIException{
		if (filetype < 0) {
			throw new VirtualViewerAPIException("Attempting to configure RasterMaster for invalid filetype");
		}
		
		if (resolution == 0) {
			resolution = config.getDpiForFormat(filetype);
		}
		if (bitsperpixel == 0) {
			bitsperpixel = config.getBitDepthForFormat(filetype);
		}
		if (pageWidth == 0) {
			pageWidth = config.getWidthForFormat(filetype);
		}
		if (pageHeight == 0) {
			pageHeight = config.getHeightForFormat(filetype);
		}
		if (pageWidth == 0 || pageHeight == 0){
			master.IMGLOW_set_document_input(resolution, bitsperpixel, filetype);
			logger.trace("Decompressing format {}, at {} dpi, {}-bit color", filetype, resolution, bitsperpixel);			
		} else{
			master.IMGLOW_set_document_input(resolution, bitsperpixel, filetype,pageWidth, pageHeight);
			logger.trace("Decompressing format {}, at {} dpi, {}-bit color, {} inches by {} inches", filetype, resolution, bitsperpixel, pageWidth, pageHeight);
		}
	}
	
	/**
	 * Tries pass-through outputs before decompression and returns at the first one that succeeds.
	 * The order is: the raw JPEG strip of a TIFF whose compression tag is 6, a single TIFF page
	 * extracted as is, the PDF sent as vector, the whole file for single-page formats, and finally
	 * decompression into the RasterMaster. The pass-through paths put a byte source on pageData;
	 * the last path puts a RasterPageSource there.
	 */
	private void renderPage(String documentId, DocumentIdAndContent content, RasterMaster master, PageData pageData, int pageIndex, String clientInstanceId, Object httpServletRequest)
			throws VirtualViewerAPIException {
		// A null master is replaced only locally. The new instance leaves this method only through
		// the page source set on pageData.
		if (master == null) {
			master = new RasterMaster();
		}
	
		applyRasterSettings(master);
		boolean handled = false;
		
	
		DataInputStream inputStream = content.getDataInputStreamForPage(pageIndex);
		File file = content.getFileForPage(pageIndex);
		int internalPageId = content.getPageOffset(pageIndex);
		// Same filetype precedence as verifyPage: SnowDoc, then stream, then file. When none is
		// present, -38 remains and the check below throws the formatted message.
		int filetype = -38;
		SnowDoc snowDoc = content.getSnowDocForPage(pageIndex);
		if (snowDoc != null){
			filetype = snowDoc.fileType;
		} else if (inputStream != null) {
			filetype = master.IMGLOW_get_filetype(inputStream);
		} else if (file != null){
			filetype = master.IMGLOW_get_filetype(file.getAbsolutePath());
		}
		
		
		if (filetype < 0) {
			String msg = formatErrorMessage(config.getErrorMessageFormat(),
					ErrorCodes.getErrorMessage(filetype),
					documentId, clientInstanceId);
			throw new VirtualViewerAPIException(msg);
		}
		Format format = FormatHash.getInstance().getFormat(filetype);
	
		// The master is configured for the filetype before any of the format-specific paths below
		// run.
		configureRasterForFiletype(filetype, master);
	
	
		if (filetype == 38) {
			applyAsciiAttributes(master);
		}
	
		int totalPageCount = content.getPageCount();
		pageData.setPageCount(totalPageCount);
	
		if (format != null && format.isTiff()) {
			if (config.isExtractTiffJpeg()) {
				int[] tiffTagReturnSize = new int[2];
				// TIFF compression tag (259); value 6 is old-style JPEG
				if (inputStream != null) {
					master.IMGLOW_get_tiff_tag(259, 10, tiffTagReturnSize, inputStream, null, internalPageId);
				} else if (file != null){
					master.IMGLOW_get_tiff_tag(259, 10, tiffTagReturnSize, file.getAbsolutePath(), null, internalPageId);					
				}
				
				// The tag value is read into the first array element. Only value 6, and only when
				// a stream exists, takes the JPEG shortcut, because extractTiffJpeg reads from the
				// stream.
				if (tiffTagReturnSize[0] == 6 && inputStream != null) {
					handled = extractTiffJpeg(master, inputStream, pageData, internalPageId, totalPageCount);
				}
				if (handled) {
					return;
				}
			}
	
			// A negative status, or an exception from the stream extractor, falls through to the
			// later paths instead of failing the page.
			if (config.isExtractTiff()) {
				try {
					int status = -38;
					if (inputStream != null) {
						status = extractTiffPage(master, inputStream, pageData, internalPageId, filetype, totalPageCount);
					} else if (file != null){
						status = extractTiffPageFromFile(master, file, pageData, internalPageId, filetype, totalPageCount);
					}
					// A status of 0 or above means the page was extracted. If neither a stream nor
					// a file exists, status stays at -38.
					if (status > -1) {
						return;
					}
				} catch (VirtualViewerAPIException pne) {
					logger.warn("Could not extract a tiff, will try to decompress instead.", pne);
				}
			}
		}
	
		// For format 59 with vector PDF enabled, the stream is passed through when handleVectorPdf
		// succeeds. Otherwise the stream is reset before the later paths read it.
		if (filetype == 59 && config.isVectorPdf()) {
			if (inputStream != null && handleVectorPdf(master, inputStream, pageData, internalPageId, totalPageCount)) {
					return;
			}
			if (inputStream != null){
				try {
					inputStream.reset();
				} catch (IOException e) {
					throw new VirtualViewerAPIException("IOException on InputStream.reset()");
				}				
			}
		}
	
		// The file is sent untouched only when the document has exactly one page and
		// isSinglePageFormat accepts the filetype. Every other case goes through decompression.
		if (totalPageCount == 1 && isSinglePageFormat(filetype)) {
			if (inputStream != null){
				handleSinglePage(inputStream, pageData, filetype);
			} else if (file != null){
				handleSinglePageFile(file, pageData, filetype);
			}
		} else {
			RasterMaster decompressed = decompressImage(clientInstanceId, documentId, httpServletRequest, inputStream, file, internalPageId, master, pageData, filetype);
			if (decompressed == null){
				logger.error("Problem with Image. Sending Error");
				throw new VirtualViewerAPIException("Problem With Image");
			}
	
			// A format 55 page at 16 bits per pixel is window-levelled and promoted to 8 bits
			// before it is wrapped as the page source.
			if (filetype == 55 && decompressed.getBitsPerPixel() == 16) {
				decompressed.IMG_window_level(0, 0, 1);
                decompressed.IMG_promote_8();
			}
			pageData.setSource(wrapRasterMaster(decompressed));
			return;
		}
	
		return;
	}

	/**
	 * Substitutes the three placeholders in the configured template. With the template
	 * "%errorMessage for %documentId", the result is the error text, then " for ", then the
	 * document id. Replacement runs in sequence, so any placeholder text that appears inside an
	 * earlier substituted value is replaced as well.
	 */
	private String formatErrorMessage(String format, String message, String documentId, String clientInstanceId) {
		String tag_error = "%errorMessage";
		String tag_docid = "%documentId";
		String tag_clientinstanceid = "%clientInstanceId";
		String result = format.replace(tag_error, message).replace(tag_docid, documentId).replace(tag_clientinstanceid, clientInstanceId);
		return result;
	}
	
	/**
	 * Copies the JPEG strip out of the TIFF and sends it undecoded as format 13, with the
	 * document's page count. It returns false only when the strip byte count is 0. The buffer is
	 * 100 bytes longer than that count, and the stream is reset after reading.
	 */
	private static boolean extractTiffJpeg(RasterMaster master, DataInputStream inputStream, PageData pageData, int internalPageId, int totalPageCount) {
		logger.trace("handleTiffJpegCode");
		// strip byte count (tag 279) and offset of the JPEG data (tag 513)
		int[] byteCountTag = new int[2];
		master.IMGLOW_get_tiff_tag(279, 10, byteCountTag, inputStream, null, internalPageId);
	
		int[] jpegOffsetTag = new int[2];
		master.IMGLOW_get_tiff_tag(513, 10, jpegOffsetTag, inputStream, null, internalPageId);
	
		if (byteCountTag[0] == 0) {
			logger.error("Unable to directly extract JPG from {}", pageData.getLabel());
			return false;
		}
		byte[] jpegData = new byte[byteCountTag[0] + 100];
	
		try {
			// Each tag value sits in the first element of its array: skip ahead by the offset
			// value, then read byte-count bytes into the start of the buffer.
			inputStream.skipBytes(jpegOffsetTag[0]);
			inputStream.read(jpegData, 0, byteCountTag[0]);
		} catch (IOException e) {
			logger.error("IOException while handling TiffJPEG", e);
		}
	
		try {
			inputStream.reset();
			pageData.setFormat(13);
			pageData.setSource(new BytePageSource(jpegData));
			pageData.setPageCount(totalPageCount);
		} catch (IOException e) {
			logger.error("IOException while handling TiffJPEG", e);
		}
		logger.trace("handleTiffJpeg Success");
		return true;
	}
	
	/**
	 * Extracts page internalPageId in its original format and returns the library's error code,
	 * which is non-negative on success. Format and source are set even when the code is negative;
	 * the later paths in renderPage then set them again.
	 */
	private static int extractTiffPage(RasterMaster master, DataInputStream inputStream, PageData imageWrapper, int internalPageId, int filetype, int totalPageCount) throws VirtualViewerAPIException {
		inputStream.mark(0);
	
		try {
			inputStream.reset();
		} catch (IOException e) {
			throw new VirtualViewerAPIException("IOException on InputStream.reset()");
		}
	
		byte[] imageExtracted = null;
		logger.trace("Extracting a page from a tiff document.");
		int[] errorCode = new int[1];
		imageExtracted = master.IMGLOW_extract_page(inputStream, internalPageId, errorCode);
	
		imageWrapper.setFormat(filetype);
		imageWrapper.setSource(new BytePageSource(imageExtracted));
		imageWrapper.setPageCount(totalPageCount);
		if (errorCode[0] < 0) {
			logger.error("Error extracting a page from tiff document: {}", ErrorCodes.getErrorMessage(errorCode[0]));
		}
		return errorCode[0];
	}

	/**
	 * File-based counterpart of extractTiffPage with the same return contract. It declares no
	 * exception, so the catch in renderPage only matters for the stream variant.
	 */
	private static int extractTiffPageFromFile(RasterMaster master, File file, PageData imageWrapper, int internalPageId, int filetype, int totalPageCount) {
		byte[] imageExtracted = null;
		logger.trace("Extracting a page from a tiff document.");
		int[] errorCode = new int[1];
		imageExtracted = master.IMGLOW_extract_page(file.getAbsolutePath(), internalPageId, errorCode);
		imageWrapper.setFormat(filetype);
		imageWrapper.setSource(new BytePageSource(imageExtracted));
		imageWrapper.setPageCount(totalPageCount);
		if (errorCode[0] < 0) {
			logger.error("Error extracting a page from tiff document: {}", ErrorCodes.getErrorMessage(errorCode[0]));
		}
		return errorCode[0];
		
	}
	
	/**
	 * Sends the entire stream as the page and forces the page count to 1. If reset throws, the
	 * error is only logged and pageData gets no format or source.
	 */
	private static void handleSinglePage(DataInputStream inputStream, PageData pageData, int filetype) {
		logger.trace("handleSinglePage for format {}", FormatHash.getInstance().getFormatName(filetype));
		byte[] imageBytes = ClientServerIO.getBytes(inputStream);
	
		try {
			inputStream.reset();
			pageData.setFormat(filetype);
			pageData.setSource(new BytePageSource(imageBytes));
			pageData.setPageCount(1);
		} catch (IOException e) {
			logger.error("IOException while handling single-page document", e);
		}
	
	}

	/**
	 * If reading the file fails, the format has already been set, but the source and page count
	 * have not.
	 */
	private static void handleSinglePageFile(File file, PageData pageData, int filetype) {
		logger.trace("handleSinglePage for format {}", FormatHash.getInstance().getFormatName(filetype));
		try {
			pageData.setFormat(filetype);
			pageData.setSource(new BytePageSource(ClientServerIO.getFileBytes(file)));
			pageData.setPageCount(1);
		} catch (IOException e) {
			logger.error("IOException while handling single-page document", e);
		}
	}
	
	// Sends the PDF page as is instead of decompressing it; multi-page documents
	// are split only when multipageVectorPDF is enabled.
	private boolean handleVectorPdf(RasterMaster master, DataInputStream inputStream, PageData pageData, int internalPageId, int totalPageCount) {
		logger.trace("handleVectorPDF");
		// A single-page PDF is sent whole. With several pages, a false return (multipage vector
		// PDF disabled, an extraction error, or a null buffer) makes renderPage reset the stream
		// and decompress instead.
		if (totalPageCount == 1) {
			byte[] imageBytes = null;
			try {
				imageBytes = ClientServerIO.getBytes(inputStream);
				inputStream.reset();
				pageData.setFormat(59);
				pageData.setSource(new BytePageSource(imageBytes));
				pageData.setPageCount(1);
			} catch (IOException e) {
				logger.error("IOException while handling vector PDF", e);
				return false;
			}
		} else {
			if (!config.isMultipageVectorPdf()) {
				return false;
			}
			byte[] imageBytes = null;
	
			int[] errorCode = new int[1];
			imageBytes = master.IMGLOW_extract_page(inputStream, internalPageId, errorCode);
	
			if (errorCode[0] < 0) {
				logger.error("Error from extract_page {}", ErrorCodes.getErrorMessage(errorCode[0]));
				logger.error("Unable to perform multipage PDF extraction. The server will decompress a page from the file.");
				return false;
			}
	
			if (imageBytes == null) {
				logger.error("Extracted page buffer is null. Unable to extract a pdf");
				return false;
			}
	
			pageData.setFormat(59);
			pageData.setSource(new BytePageSource(imageBytes));
			pageData.setPageCount(totalPageCount);
		}
		return true;
	}

	/**
	 * Decompresses the page into the given RasterMaster, scaling large images down to the pixel limit.
	 * @return the RasterMaster holding the page
	 * @throws VirtualViewerAPIException if the page cannot be decompressed
	 */
	private RasterMaster decompressImage(String clientInstanceId, String documentId, Object httpServletRequest, DataInputStream inputStream, File file,
			int internalPageId, RasterMaster master,
			PageData imageWrapper, int filetype) throws VirtualViewerAPIException {
		// A negative filetype is rejected with the library's message for that code, along with
		// both ids.
		if (filetype < 0) {
			logger.error("Image Format for {} : {}", inputStream, ErrorCodes.getErrorMessage(filetype));
			throw new VirtualViewerAPIException(ErrorCodes.getErrorMessage(filetype) + " document Id=" + documentId + ", clientInstnceId=" + clientInstanceId);
		}
	
		imageWrapper.setFormat(filetype);
		logger.trace("Format of Image is {} ({})", FormatHash.getInstance().getFormatName(filetype), filetype);
		
		
		Format format = FormatHash.getInstance().getFormat(filetype);
		// Formats the master can handle as a SnowDoc are returned at this point, without any
		// decompression in this method.
		if (master.isFormatSnowDocable(format.getFormatCode())) {
			return master;
		}
		
		// Vector formats get their per-format dpi, depth and size applied again before decoding.
		if (format != null && format.isVectorFormat()) {
			configureRasterForFiletype(filetype, master);
		}
		// Pixel limiting applies only when the configuration enables it for this filetype and the
		// format cannot be handled as a SnowDoc. In that case, file info is read for this page to
		// learn its dimensions.
		if (config.appliesPixelLimit(filetype)) {
			if (!master.isFormatSnowDocable(filetype)) {
				if (inputStream != null){
					master.IMGLOW_get_fileinfo(inputStream, internalPageId);
				} else if (file != null){
					master.IMGLOW_get_fileinfo(file.getAbsolutePath(), internalPageId);
				}
				int width = master.getWidth();
				int height = master.getHeight();
		        // The decompression size is reset to 0,0 before the check, so a size chosen for an
		        // earlier page on this master is not applied here.
		        master.IMGLOW_set_decompsize(0,0);
				logger.trace("Image dimensions: {} x {} ", width, height);
				// Both sides are divided by the smallest integer that brings the product within
				// maxPixels. For example, 4000 x 3000 is 12,000,000 pixels; with maxPixels at
				// 5,000,000, div 2 gives 2000 x 1500 = 3,000,000, which fits. Images at 1 bit per
				// pixel are not scaled here.
				if (width * height > maxPixels && master.getBitsPerPixel() > 1) {
					logger.trace("scaling necessary");
					int pageWidth = width;
					int	pageHeight = height;
					int div = 1;
			        while (pageWidth * pageHeight > maxPixels) {
			        	div += 1;
			        	pageWidth = (width / div);
						pageHeight = (height / div);
			        }
		            master.IMGLOW_set_decompsize(pageWidth,pageHeight);
				}
			}
		}
	
		byte[] imageBytes = null;
		long decompressStartTime = System.currentTimeMillis();
		int status = -38;
		if (inputStream != null) {
			status = master.IMG_decompress_bitmap(inputStream, internalPageId);
		} else if (file != null){
			status = master.IMG_decompress_bitmap(file.getAbsolutePath(), internalPageId);
		}

		// Codes -44 and -11 throw at once, without the retry below; the -11 message names the
		// page. The decompression time is logged only for other statuses.
		if (status == -44) {
			throw new VirtualViewerAPIException("Error : " + ErrorCodes.getErrorMessage(status));
		}

		if (status == -11) {
			throw new VirtualViewerAPIException("Error : " + ErrorCodes.getErrorMessage(status) + " pageIndex: " + internalPageId);
		}

		long decompressElapsedTime = System.currentTimeMillis() - decompressStartTime;
		logDecompressTime(documentId, internalPageId, decompressElapsedTime);
	
		if (status < 0){
			// A format 93 failure gets its own message and is not retried.
			if (filetype == 93) {
				throw new VirtualViewerAPIException("Error processing DOCX (Word 2007+) image. Possibly a plug-in issue. document Id=" + documentId);
			}
	
			// For format 59, the page is extracted into its own buffer and decompressed as page 0,
			// with the decompression size reset to 0,0. If this second attempt also fails, the
			// method throws.
			if (filetype == 59) {
				// retry with the page extracted from the PDF
	                int[] errorCode = new int[1];
					if (inputStream != null){
						imageBytes = master.IMGLOW_extract_page(inputStream, internalPageId, errorCode);
					} else if (file != null){
						imageBytes = master.IMGLOW_extract_page(file.getAbsolutePath(), internalPageId, errorCode);
					}
	                DataInputStream smallInputStream = new DataInputStream(new ByteArrayInputStream(imageBytes));
					master.IMGLOW_set_decompsize(0,0);
	                status = master.IMG_decompress_bitmap(smallInputStream, 0);
	                logger.info("getPageImage decompress result: {}", status);
	                if (status < 0) {
	                	throw new VirtualViewerAPIException(ErrorCodes.getErrorMessage(status) + " document Id=" + documentId);
	                }
	            } else{
					throw new VirtualViewerAPIException(ErrorCodes.getErrorMessage(status) + " document Id=" + documentId);
				}
		}
		return master;
	}

	private PageSource wrapRasterMaster(RasterMaster master) {
		return new RasterPageSource(master);
	}

	/**
	 * Builds one thumbnail per pageList entry, keyed by the label's toLabel text, and reuses a
	 * single RasterMaster for every page. A page whose content cannot be resolved or rendered is
	 * logged and left out, so the store can hold fewer entries than the list.
	 */
	@Override
	public ByteArrayStore getThumbnails(PageList pageList, int thumbnailSize, 
			String clientInstanceId, 
			Object httpServletRequest)
			throws VirtualViewerAPIException {
        ByteArrayStore thumbnails = new ByteArrayStore();
        RasterMaster master = new RasterMaster();
        for (int i = 0; i < pageList.size(); i++) {
            try {
				PageLabel pageLabel = pageList.getPage(i);
				int pageIndex = pageLabel.getPageNumber();
				DocumentIdAndContent content = resolveDocument(clientInstanceId, pageLabel.getDocumentName(), Integer.valueOf(pageIndex),
						httpServletRequest);
	            byte[] data;
	            // Document media is rendered from its page stream, file or SnowDoc at the page's
	            // internal offset. Any other media type is handed whole to thumbnailGenerator.
	            if (content.getMediaType() == MediaType.Document) {
	            	
	            	DataInputStream inputStream = content.getDataInputStreamForPage(pageIndex);
	            	File file = content.getFileForPage(pageIndex);
	            	SnowDoc doc = content.getSnowDocForPage(pageIndex);
	            	int internalPageId = content.getPageOffset(pageIndex);
	            	data = generateThumbnailBytes(master, pageLabel.getDocumentName(), clientInstanceId, inputStream, file, doc, internalPageId, thumbnailSize, httpServletRequest);
	            } else {
	            	data = thumbnailGenerator.getContent(content);
	            }
	            thumbnails.putBytes(pageLabel.toLabel(), data);
			} catch (VirtualViewerAPIException e) {
				logger.error("Unable to process thumbnail", e);
			}
        }

        return thumbnails;
	}

	/**
	 * Unlike applyRasterSettings, this also sets the overlay path and parameters when they are
	 * configured, and it leaves stack printing alone.
	 */
	private void applyOverlaySettings(RasterMaster master) {
		// Apply Overlay Settings
		String overlayPath = config.getOverlayPath();
		if (overlayPath != null) {
			master.IMGLOW_set_overlay_path(overlayPath);
		}
		String overlayParameters = config.getOverlayParameters();
		if (overlayParameters != null) {
			master.IMGLOW_set_overlay_parameters(overlayParameters);
		}
		config.applyOverlaySettings(master);
		config.applyFontMapPath(master);
		config.applyShowExchangeInfo(master);
	}

	private ConditionalAnnotationLayer[] createLayerModels(RasterMaster master,
			String documentId, String clientInstanceId,
			DataInputStream inputStream, File file, Object httpServletRequest) {
		ConditionalAnnotationLayer[] conditionalLayerModels = null;
		try {
			int totalPageCount = -38;
			if (inputStream != null) {
				totalPageCount = master.IMGLOW_get_pages(inputStream);
			} else if (file != null){
				totalPageCount = master.IMGLOW_get_pages(file.getAbsolutePath());
			}
			conditionalLayerModels = getAnnotationLayers(documentId, clientInstanceId, totalPageCount, httpServletRequest);
		} catch (VirtualViewerAPIException e) {
			logger.error("Failed to create Layer Models", e);
		}
		return conditionalLayerModels;
	}

	/**
	 * Computes the thumbnail size from the page's pixel size and dpi, then produces format 13
	 * bytes. A SnowDoc renders its page directly. Other content is decompressed at the configured
	 * thumbnail dpi and bit depth and shrunk with IMG_create_thumbnail. An empty array is returned
	 * when the SnowDoc page is missing or the image cannot be generated or saved.
	 */
	private byte[] generateThumbnailBytes(RasterMaster master,
			String documentId, String clientInstanceId,
			DataInputStream inputStream, File file, SnowDoc snowDoc, 
			int internalPageId, int thumbnailSize, Object httpServletRequest) throws VirtualViewerAPIException {
		byte[] thumbnailData = new byte[0];
	
		applyOverlaySettings(master);
	
		int thumbnailDpi = config.getThumbnailDpi();
		int thumbnailBitDepth = config.getThumbnailBitDepth();
		int filetype = -38;
		
		
		// Without a SnowDoc, file info is read so the master reports this page's width, height and
		// dpi. With a SnowDoc, those values are overwritten below from the SnowDoc.
		if (snowDoc == null){		
			if (inputStream != null) {
				master.IMGLOW_get_fileinfo(inputStream, internalPageId);
			} else if (file != null){
				master.IMGLOW_get_fileinfo(file.getAbsolutePath(), internalPageId);
			}
		}
		int height = master.getHeight();
		int width = master.getWidth();
		int inputXDpi = master.getXdpi();
		int inputYDpi = master.getYdpi();
	
		if (snowDoc != null){
			try {
				height = (int) snowDoc.pageHeight(internalPageId);
				width = (int) snowDoc.pageWidth(internalPageId);
			} catch (PageNotFoundException e) {
				logger.error("Could not find page {} of document {}", internalPageId, documentId);
				return new byte[0];
			} 
			
			inputXDpi = snowDoc.resolution(); 
			inputYDpi = snowDoc.resolution();
		}
		
		// outputWidth and outputHeight are used only by the raster path below.
		Dimension d = ImageUtils.getThumbnailSize(thumbnailSize, width, height, inputXDpi, inputYDpi);
		int outputWidth = d.width;
		int outputHeight = d.height;
		
		filetype = -38;
		int status = 0;		// error code
		
		if (snowDoc !=null){
			long saveStartTime = System.currentTimeMillis();
			try {
				// The SnowDoc path returns right after generating the image. Any exception leaves
				// the empty array as the result.
				thumbnailData = snowDoc.generateImage(13, internalPageId);
				long saveElapsedTime = System.currentTimeMillis() - saveStartTime;
				logger.debug("getThumbnailBytes: SnowDoc to {} format took {} milliseconds", 13, saveElapsedTime);
			} catch (Exception e) {
				logger.error("Error retrieving thumbnail; image generation failed", e);
			}
			return thumbnailData;
		} else {
	
			if (inputStream != null) {
				filetype = master.IMGLOW_get_filetype(inputStream);
			} else if (file != null){
				filetype = master.IMGLOW_get_filetype(file.getAbsolutePath());
			}
			
			if (inputStream != null) {
				master.IMGLOW_get_fileinfo(inputStream, internalPageId);
			} else if (file != null){
				master.IMGLOW_get_fileinfo(file.getAbsolutePath(), internalPageId);
			}
			// The thumbnail dpi and bit depth replace the per-format defaults, while page width
			// and height still come from the per-format configuration.
			applyRasterConfiguration(filetype, master, 0, 0, thumbnailDpi, thumbnailBitDepth);
	
			long decompressStartTime = System.currentTimeMillis();
			
			if (inputStream != null) {
				status = master.IMG_decompress_bitmap(inputStream, internalPageId);
			} else if (file != null){
				status = master.IMG_decompress_bitmap(file.getAbsolutePath(), internalPageId);
			}
			
			// A failed decompression throws unless the format is 59. Format 59 gets one retry on
			// the page extracted into its own buffer and decoded as page 0.
			if (status < 0) {
				if (filetype != 59) {
					throw new VirtualViewerAPIException(ErrorCodes.getErrorMessage(status));
				}
				byte[] imageBytes = null;
				int[] errorCode = new int[1];
				if (inputStream != null) {
					imageBytes = master.IMGLOW_extract_page(inputStream, internalPageId, errorCode);
				} else if (file != null){
					imageBytes = master.IMGLOW_extract_page(file.getAbsolutePath(), internalPageId, errorCode);
				}
				DataInputStream smallInputStream = new DataInputStream(new ByteArrayInputStream(imageBytes));
				status = master.IMG_decompress_bitmap(smallInputStream, 0);
				if (status < 0) {
					throw new VirtualViewerAPIException(ErrorCodes.getErrorMessage(status));
				}
			}
			long decompressElapsedTime = System.currentTimeMillis() - decompressStartTime;
	        logDecompressTime(documentId, internalPageId, decompressElapsedTime);
	
			master.IMG_create_thumbnail(outputWidth, outputHeight);
	
			if (status < 0) {
				logger.error("Decompressing thumbnail: {}, document id={}, clientInstanceId={}", ErrorCodes.getErrorMessage(status), documentId, clientInstanceId);
			}
			// Thumbnails are saved as format 13, the same code the SnowDoc path generates.
			int saveFormat = 13;
	
			try {
				long saveStartTime = System.currentTimeMillis();
				thumbnailData = master.IMG_save_bitmap(saveFormat);
				long saveElapsedTime = System.currentTimeMillis() - saveStartTime;
				logger.debug("getThumbnailBytes: IMG_save_bitmap to {} format took {} milliseconds", saveFormat, saveElapsedTime);
			} catch (Exception e) {
				logger.error("Error retrieving thumbnail; final save_bitmap", e);
			}
	
			return thumbnailData;
		}
	}

	/**
	 * Returns true for filetypes 90, 4, 12, 1 and 43. Filetype 13 qualifies only when JPEG
	 * extraction is enabled, and 55 and every other value return false. For example, 13 with
	 * extraction disabled passes the first checks and reaches 13 == 43, which is false.
	 */
	private boolean isSinglePageFormat(int filetype) {
		if (filetype == 90) {
			return true;
		}
		if (filetype == 13 && config.isExtractJpeg()) {
			return true;
		}
		if (filetype == 55) {
			return false;
		}
		if (filetype == 4) {
			return true;
		}
		if (filetype != 12 && filetype != 1) {
			return filetype == 43;
		}
		return true;
	}

	/**
	 * Cached content is returned when it is not sparse. Sparse cached content is returned when it
	 * holds the requested page or, if no page is requested, when it is complete. Every such cache
	 * hit also sends a retrieved-from-cache event. Otherwise the content handler is asked, the
	 * result is merged into the cache, and any external references are saved to disk.
	 */
	@Override
	public DocumentIdAndContent resolveDocument(String clientInstanceId,
			String documentId, Integer requestedPage, Object httpServletRequest)
			throws VirtualViewerAPIException {

		
		// A null id fails immediately, before any cache lookup.
		if (documentId == null) {
			throw new VirtualViewerAPIException("Document ID null");
		}
		DocumentIdAndContent content = contentCache.getCachedContent(documentId, clientInstanceId, httpServletRequest);
		if (content != null) {
			boolean hasRequestedPage = false;
			boolean hasWholeDocument = false;
			if(content.isSparse()){
				// A null requestedPage only ever matches complete sparse content, and a non-null
				// one only matches content that holds that page.
				hasRequestedPage = requestedPage != null && content.hasContent(requestedPage);
				hasWholeDocument = requestedPage == null && content.isComplete();
			}
			if (!content.isSparse() || hasRequestedPage || hasWholeDocument) {
				notifyRetrievedFromCache(clientInstanceId, documentId, httpServletRequest);
				return content;
			}
		}
		ContentHandlerInput input = new ContentHandlerInput(documentId, clientInstanceId, httpServletRequest);
		// The requested page number and the configured sparse page count are sent to the handler
		// only when a page is requested.
		if(requestedPage != null){
			input.setSparseRequestedPageNumber(requestedPage);
			input.setSparseRequestedPageCount(config.getSparsePageCount());
		}
		ContentHandlerResult contentResult = getContentHandler().getDocumentContent(input);
		// A missing result and a result without document content both throw, so callers never get
		// empty content from a fresh fetch.
		if (contentResult == null) {
			throw new VirtualViewerAPIException("No result returned from getDocumentContent for " + documentId);
		}
		if(!contentResult.hasDocumentContent()){
			throw new VirtualViewerAPIException("Document result without document content returned for {documentId}");
		}
		content = resolveDocumentContent(documentId, contentResult, clientInstanceId, httpServletRequest, config);
		// If the cache step yields nothing, uncached content is built directly from the handler
		// result.
		if(content == null){
			content = new ContentBuilder(documentId, config).setHandlerResult(contentResult).build();
		}
		// External references are written on every fresh fetch that carries any; cache hits return
		// before this point.
		if (content.getExternalReferenceCount() > 0) {
			saveExternalReferences(clientInstanceId, content);
		}
		return content;
	}
	
	/**
	 * Builds content from the handler result and reconciles it with the cache. Only content that
	 * has sparse elements goes through getOrCreateContent.
	 */
	private DocumentIdAndContent resolveDocumentContent(String uniqueDocId, ContentHandlerResult contentResult, String clientInstanceId, Object httpServletRequest, ConversionOptions config) throws VirtualViewerAPIException{
		DocumentIdAndContent toCacheContent = null;
		ContentBuilder newContentBuilder = new ContentBuilder(uniqueDocId, config).setHandlerResult(contentResult);
		// Sparse results are handed to getOrCreateContent together with the cache key parts, so it
		// can combine them with any partial content already cached.
		if(newContentBuilder.hasSparseElements()){
			toCacheContent = contentCache.getOrCreateContent(newContentBuilder, uniqueDocId, clientInstanceId, httpServletRequest);
			return toCacheContent;
		}
		//non-sparse path
		DocumentIdAndContent existingContent = contentCache.getCachedContent(uniqueDocId, clientInstanceId, httpServletRequest);
		if(existingContent != null){
			//if the cache has the content - we return it without rewriting
			return existingContent;
		}else{
			//nothing exists in cache already for this content - write and return what we've built
			toCacheContent = newContentBuilder.build();
			return contentCache.putContentLocked(toCacheContent, clientInstanceId, httpServletRequest);
		}
	}

	/**
	 * Writes each external reference as a file, named by its id, inside the per-document directory
	 * from buildCachePath, creating that directory if it is absent. Nothing is written when the
	 * path is null or the directory cannot be created.
	 */
	private void saveExternalReferences(String clientInstanceId, DocumentIdAndContent content) {
		String directoryPath = buildCachePath(clientInstanceId, content.getDocumentId());	
		if (directoryPath == null) {
			return;
		}

		File externalDocsDirectory = new File(directoryPath);
		Boolean success = true;
		try {
			if (!externalDocsDirectory.exists()) {
				success = (externalDocsDirectory.mkdir());
			}
		} catch (Exception e) {
			logger.error("Failed to create a directory {} for storing external reference documents.", directoryPath, e);
			return;
		}
		if (!success) {
			return;
		}
	
		for (int i = 0; i < content.getExternalReferenceCount(); i++) {
			ExternalReference extRef = content.getExternalReference(i);
			try {
				File extRefDocument = new File(directoryPath, extRef.getExternalReferenceID());
				// A reference id whose canonical path falls outside the directory, or resolves to
				// the directory itself (such as "."), is logged and skipped. The remaining
				// references are still written.
				if (!extRefDocument.getCanonicalFile().toPath().startsWith(externalDocsDirectory.getCanonicalFile().toPath())
						|| extRefDocument.getCanonicalFile().equals(externalDocsDirectory.getCanonicalFile())) {
					logger.error("External reference file {} is outside the directory {}", extRef.getExternalReferenceID(), directoryPath);
					continue;
				}
				// createNewFile does nothing if the file already exists; the bytes are then saved
				// into it.
				extRefDocument.createNewFile();
				ClientServerIO.saveFileBytes(extRef.getExternalReferenceData(), extRefDocument);
			} catch (IOException e) {
				logger.error("Failed to create temporary external reference file {}", extRef.getExternalReferenceID(), e);
			}
		}
	}

	/**
	 * Encodes the name and, when asked, turns every dot into an underscore, so an encoded "doc.v1"
	 * becomes "doc_v1".
	 */
	private String encodeDirectoryName(String encode, Boolean replaceDots) {
		String encoded = SnowURLEncoder.encodeURIComponent(encode);
		if (replaceDots) {
			encoded = encoded.replace('.', '_');
		}
		return encoded;
	}
	
	/**
	 * Build a path to a directory suitable for caching temporary document information.
	 * @param clientInstanceId
	 * @param documentId
	 * @return A string path for a temporary cache, or null if it cannot be used.
	 */
	public String buildCachePath(String clientInstanceId, String documentId) {
		//for the directory - encode the client instance ID and document ID
		String directoryName = encodeDirectoryName(clientInstanceId + documentId, true);
		// the root is the base directory or the server temp dir
		String rootPath = getCacheRootPath(clientInstanceId);
		File directory;
		String path;
		try {
			directory = new File(rootPath, directoryName);
			path = directory.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}

		// A missing directory is acceptable, because saveExternalReferences creates it. A plain
		// file already at the path makes the result null.
		if (directory.exists() && !directory.isDirectory()) {
			return null;
		}

		return path;
	}

	/**
	 * Sends the handler an event input carrying this document and client instance, with the key
	 * and value that mark a cache retrieval.
	 */
	private void notifyRetrievedFromCache(String clientInstanceId, String documentId, Object httpServletRequest) throws VirtualViewerAPIException{
		ContentHandlerInput input = new ContentHandlerInput(documentId, clientInstanceId, httpServletRequest);
		input.put("KEY_EVENT", "VALUE_EVENT_DOCUMENT_RETRIEVED_FROM_CACHE");
		contentHandler.eventNotification(input);
	}
	

	/**
	 * Ids that begin with the virtual document prefix get an empty array. Otherwise the strategy
	 * depends on the handler and the configuration: one bulk call when the handler supports all
	 * annotations, grouped per-page layer names when layers are split by page, or one set of calls
	 * per layer name. pageCount sets the length of each layer's conditions array.
	 */
	@Override
	public ConditionalAnnotationLayer[] getAnnotationLayers(
			String uniqueDocId, 
			String clientInstanceId, 
			int pageCount, 
			Object httpServletRequest)
			throws VirtualViewerAPIException {
		
		ConditionalAnnotationLayer[] models = null;
	
	    if (uniqueDocId.indexOf(VIRTUAL_DOCUMENT_PREFIX) == 0) {
	        logger.info(UNSUPPORTED_ANNOTATIONS_MESSAGE);
	        return new ConditionalAnnotationLayer[]{};
	    }
		ContentHandler contentProcessor = getContentHandler();
		if (contentProcessor.supportsAllAnnotations()) {
			models = getAnnotationsViaAll(uniqueDocId, clientInstanceId,
					pageCount, httpServletRequest, contentProcessor);
		} else {
			if (config.isSplitLayersByPage()) {
				models = getAnnotationsViaNameSplit(uniqueDocId,
						clientInstanceId, pageCount, httpServletRequest,
						contentProcessor);
			} else {
				models = getAnnotationsViaNames(uniqueDocId, clientInstanceId,
						pageCount, httpServletRequest, contentProcessor);
			}
		}
		return models;
	}
	
	/**
	 * Fetches every layer in one call and turns each map entry into a layer with one condition per
	 * page, each parsed from the same byte array. An exception from the handler is logged and
	 * leads to an empty array.
	 */
	private ConditionalAnnotationLayer[] getAnnotationsViaAll(String uniqueDocId, String clientInstanceId, int pageCount, Object httpServletRequest, ContentHandler contentProcessor){
		logger.trace("getAnnotationModelViaallAnnotations");
		ContentHandlerResult contentResult = null;
		ContentHandlerInput input = new ContentHandlerInput(uniqueDocId, clientInstanceId, httpServletRequest);
		try {
			contentResult = contentProcessor.getAllAnnotationsForDocument(input);
		} catch (VirtualViewerAPIException e) {
			logger.error("FlexSnapError from getAnnotationModelViaAllAnnotations.getAllAnnotationsForDocument", e);
		}
		if (contentResult == null) {
			return new ConditionalAnnotationLayer[]{};
		}
		
		Map<String, AnnotationLayer> allAnnotationsHash = (Map<String, AnnotationLayer>) contentResult.get("KEY_ALL_ANNOTATIONS_HASH");
		Iterator<String> annotationAllKeys = allAnnotationsHash.keySet().iterator();
		
		ConditionalAnnotationLayer[] conditionalLayerModels = new ConditionalAnnotationLayer[allAnnotationsHash.size()];
		
		int j = 0;
		while (annotationAllKeys.hasNext()) {
			String annotationKey = annotationAllKeys.next();
			
			AnnotationLayer annotationLayer = allAnnotationsHash.get(annotationKey);
			Map<String, Object> annotationProperties = annotationLayer.getProperties();
			Boolean redactionFlag = (Boolean) annotationProperties.get(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG);
			Integer permissionLevel = (Integer) annotationProperties.get(AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL);
			boolean redaction = false;
			// Permission defaults to 80 and redaction to false when the layer properties leave
			// them out.
			int permission = 80;
			if (redactionFlag != null) {
				redaction = redactionFlag.booleanValue();
			}
			if (permissionLevel != null) {
				permission = permissionLevel.intValue();
			}
	
			byte[] annotationData = annotationLayer.getData();
			// The raw bytes are cached before parsing, so they are stored even when building the
			// layer then fails.
			ensureAnnotationCache();
			String cacheKey = buildAnnotationKey(clientInstanceId, uniqueDocId, annotationKey);
	        annotationDataCache.put(cacheKey, annotationData);
	        
			try {
				ConditionalAnnotationLayer aLayerModel = new ConditionalAnnotationLayer();
				aLayerModel.setAnnotationId(annotationKey);
				Object createdDateObj = annotationProperties.get("KEY_ANNOTATION_CREATED_DATE");
				if (createdDateObj instanceof Date) {
					aLayerModel.setCreatedDate((Date) createdDateObj);
				}
				aLayerModel.setOwner((String) annotationProperties.get("KEY_ANNOTATION_OWNER"));
				
				String displayName = (String) annotationProperties.get("KEY_ANNOTATION_DISPLAY_NAME");
				if (displayName == null) {
					displayName = annotationLayer.getLayerName();
				}
				aLayerModel.setDisplayName(displayName);
				// The deletable flag is read from the overall result, not from the layer's
				// properties, so every layer built here gets the same value.
				Boolean val = (Boolean) contentResult
						.get("KEY_ANNOTATION_DELETABLE");
				if (val != null) {
					aLayerModel.setDeletable(val.booleanValue());
				}
				aLayerModel.setRedaction(redaction);
				aLayerModel.setPermissionLevel(permission);
				

				LayerSource[] conditions = new LayerSource[pageCount];
				for (int i = 0; i < pageCount; i++) {
					VirtualViewerSnowAnn annotation = readAnnotation(annotationData, i);
					conditions[i] = new SnowAnnotationPageData(annotation);
				}
				aLayerModel.conditions = conditions;
				conditionalLayerModels[j++] = aLayerModel;
	
			} catch (Exception e) {
				logger.error("Exception in getAnnotationModelViaAllAnnotations", e);			
			}
		}
		
		// Layers whose construction threw leave no entry, because j advances only on success;
		// copyOf trims the unused tail. For example, with three entries and one failure, j is 2
		// and two layers are returned.
		return Arrays.copyOf(conditionalLayerModels, j);
	}
	
	/**
	 * Asks the handler for layer names, then builds each layer from its own properties and content
	 * calls. The name TIFF_TAG_LAYER is instead read from the document's TIFF tags. Layers with no
	 * content result, or whose parsing threw, stay null in the array.
	 */
	private ConditionalAnnotationLayer[] getAnnotationsViaNames(String uniqueDocId, String clientInstanceId, int pageCount, Object httpServletRequest, ContentHandler contentProcessor) throws VirtualViewerAPIException{
		ContentHandlerResult contentResult;
		ContentHandlerInput input;
		String[] annotNames = null;
        if (uniqueDocId.indexOf(VIRTUAL_DOCUMENT_PREFIX) == 0) {
            logger.info(UNSUPPORTED_ANNOTATIONS_MESSAGE);
        } else {
    		input = new ContentHandlerInput(uniqueDocId, clientInstanceId, httpServletRequest);
    		contentResult = contentProcessor.getAnnotationNames(input);
    		if (contentResult != null) {
    			annotNames = contentResult.getAnnotationNames();
    		}
    		
        }
		if (annotNames == null) {
			annotNames = new String[]{};
		}
	
		for (int j = 0; j < annotNames.length; j++) {
			logger.trace("Annotation Layer[{}] : {}", j, annotNames[j]);
		}
	
		int layerCount = annotNames.length;
		ConditionalAnnotationLayer[] conditionalLayerModels = new ConditionalAnnotationLayer[layerCount];
		
		for (int m = 0; m < layerCount; m++) {
			String annotationKey = annotNames[m];
	
			// The TIFF tag layer is never deletable or a redaction, and it gets permission level
			// 50.
			if (annotationKey.equals("TIFF_TAG_LAYER")) {
				ConditionalAnnotationLayer aLayerModel = new ConditionalAnnotationLayer();
				aLayerModel.setAnnotationId(annotationKey);
				aLayerModel.setDeletable(false);
				aLayerModel.setPermissionLevel(50);
				
				aLayerModel.setRedaction(false);
				
				LayerSource[] conditions = new LayerSource[pageCount];
				int internalPageId = 0;
				RasterMaster master = new RasterMaster();
				
				DocumentIdAndContent content = resolveDocument(clientInstanceId, uniqueDocId, Integer.valueOf(0), httpServletRequest);
				
				// For each page i, the tag is read from page i of a fresh stream over the first
				// content element into a 500000-byte buffer. A negative return leaves that page
				// with an empty annotation. Since the buffer holds just one page's data, it is
				// parsed as page 0.
				for (int i = 0; i < pageCount; i++) {
					DataInputStream inputStream = content.getDataInputStream(0);
					int[] retlen = new int[1];
					byte[] tiffAnnotationBuffer = new byte[500000];
					// annotation data stored in private TIFF tag 32932
					if (master.IMGLOW_get_tiff_tag(32932, tiffAnnotationBuffer.length, retlen, inputStream, tiffAnnotationBuffer, i) < 0) {
						tiffAnnotationBuffer = null;
					}
						
					VirtualViewerSnowAnn annotation = readAnnotation(
							tiffAnnotationBuffer, internalPageId);
					conditions[i] = new SnowAnnotationPageData(annotation);
				}
				aLayerModel.conditions = conditions;
				conditionalLayerModels[m] = aLayerModel;
	
			} else {
	
				// Redaction and permission default to false and 80 when the properties call
				// returns nothing or omits them.
				boolean redaction = false;
				int permission = 80;
	
				input = new ContentHandlerInput(uniqueDocId, clientInstanceId, httpServletRequest);
				input.setAnnotationId(annotationKey);
	
				contentResult = contentProcessor.getAnnotationProperties(input);
	
				if (contentResult != null) {
					Map<String, Object> annotationProperties = contentResult.getAnnotationProperties();
					Boolean redactionFlag = (Boolean)annotationProperties.get(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG);
					Integer permissionLevel = (Integer)annotationProperties.get(AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL);
					if (redactionFlag != null){
						redaction = redactionFlag.booleanValue();
					}
					if (permissionLevel != null){
						permission = permissionLevel.intValue();
					}
				}
	
				input = new ContentHandlerInput(uniqueDocId, clientInstanceId, httpServletRequest);
				input.setAnnotationId(annotationKey);
	
				ContentHandlerResult result = contentProcessor.getAnnotationContent(input);
	
				if (result != null) {
					byte[] annotationData = result.getAnnotationContent();
					try {
						ConditionalAnnotationLayer aLayerModel = new ConditionalAnnotationLayer();
						aLayerModel.setAnnotationId(annotationKey);
						aLayerModel.setCreatedDate((Date)result
								.get("KEY_ANNOTATION_CREATED_DATE"));
						aLayerModel.setOwner((String) result
								.get("KEY_ANNOTATION_OWNER"));
						Boolean val = (Boolean) result
								.get("KEY_ANNOTATION_DELETABLE");
						if (val != null) {
							aLayerModel.setDeletable(val.booleanValue());
						}
						aLayerModel.setRedaction(redaction);
						aLayerModel.setPermissionLevel(permission);
						
						LayerSource[] conditions = new LayerSource[pageCount];
						for (int i = 0; i < pageCount; i++) {
							VirtualViewerSnowAnn annotation = readAnnotation(annotationData, i);
							conditions[i] = new SnowAnnotationPageData(
									annotation);
						}
						aLayerModel.conditions = conditions;
						conditionalLayerModels[m] = aLayerModel;
	
					} catch (Exception e) {
						logger.error("Exception in getAnnotationModelViaNames",e);
					}
				}
			}
		}
		
		// Removes the null slots left by layers that had no content result or failed to parse.
		return Arrays.stream(conditionalLayerModels).filter(Objects::nonNull).toArray(ConditionalAnnotationLayer[]::new);
	}
	
	/**
	 * Groups names of the form group-page<n> and builds one layer per group, fetching
	 * group-page<i> for each page i below pageCount. Names without -page are ignored. Created
	 * date, owner, deletable, redaction and permission are set from the first page whose content
	 * is non-empty; a group without such a page never has these setters called.
	 */
	private ConditionalAnnotationLayer[] getAnnotationsViaNameSplit(String uniqueDocId, String clientInstanceId, int pageCount, Object httpServletRequest, ContentHandler contentProcessor) throws VirtualViewerAPIException{
		ContentHandlerResult contentResult;
		ContentHandlerInput input;		
		String[] annotNames = null;
        if (uniqueDocId.indexOf(VIRTUAL_DOCUMENT_PREFIX) == 0) {
            logger.info(UNSUPPORTED_ANNOTATIONS_MESSAGE);
        } else {
			input = new ContentHandlerInput(uniqueDocId, clientInstanceId, httpServletRequest);
			contentResult = contentProcessor.getAnnotationNames(input);
			if (contentResult != null) {
				annotNames = contentResult.getAnnotationNames();
			}
		}
	
		 if (annotNames == null) {
			 annotNames = new String[]{};
		 }
	
		for (int j = 0; j < annotNames.length; j++) {
			logger.trace("Annotation Layer[{}] : {}", j, annotNames[j]);
		}
	
		Map<String, String> groups = stripPageSuffixes(annotNames);
		ConditionalAnnotationLayer[] conditionalLayerModels = new ConditionalAnnotationLayer[groups.size()];
		
		int m = 0;
		
		Set<Map.Entry<String, String>> groupEntries = groups.entrySet();
		
		// Properties are requested under the group name, not under the per-page names.
		for (Map.Entry<String, String> entry : groupEntries){
			String groupKey = entry.getKey();
			
			input = new ContentHandlerInput(uniqueDocId, clientInstanceId, httpServletRequest);
			input.setAnnotationId(groupKey);
	
			contentResult = contentProcessor.getAnnotationProperties(input);
	
			boolean redaction = false;
			int permission = 80;
			if (contentResult != null) {
				Map<String, Object> annotationProperties = contentResult
						.getAnnotationProperties();
				Boolean redactionFlag = (Boolean) annotationProperties
						.get(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG);
				Integer permissionLevel = (Integer) annotationProperties
						.get(AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL);
				if (redactionFlag != null) {
					redaction = redactionFlag.booleanValue();
				}
				if (permissionLevel != null) {
					permission = permissionLevel.intValue();
				}
			}
			String annotationKey = groupKey;
			ConditionalAnnotationLayer aLayerModel = new ConditionalAnnotationLayer();
			aLayerModel.setAnnotationId(annotationKey);

			LayerSource[] conditions = new LayerSource[pageCount];
			boolean gotMetadata = false;
			for (int i = 0; i < pageCount; i++) {
				String aPageLayer = groupKey + "-page" + i;
				ContentHandlerInput input2 = new ContentHandlerInput(uniqueDocId, clientInstanceId, httpServletRequest);
				input2.setAnnotationId(aPageLayer);
	
				byte[] annotationData = null;
				ContentHandlerResult result2 = contentProcessor
						.getAnnotationContent(input2);
	
				if (result2 != null) {
					annotationData = result2.getAnnotationContent();
					// Only if the layer has a non-zero length annotation on any page do we read metadata
					if (!gotMetadata && annotationData != null && annotationData.length != 0) {
						aLayerModel.setCreatedDate((Date) result2
								.get("KEY_ANNOTATION_CREATED_DATE"));
						aLayerModel.setOwner((String) result2
								.get("KEY_ANNOTATION_OWNER"));
						Boolean val = (Boolean) result2
								.get("KEY_ANNOTATION_DELETABLE");
						if (val != null) {
							aLayerModel.setDeletable(val.booleanValue());
						}
						aLayerModel.setRedaction(redaction);
						aLayerModel.setPermissionLevel(permission);
						gotMetadata = true;
					}
				}
				
				VirtualViewerSnowAnn annotation;
				try {
					// A page without content passes null to readAnnotation, which gives an empty
					// annotation. A parse exception leaves that page's condition null.
					annotation = readAnnotation(annotationData, i);
					conditions[i] = new SnowAnnotationPageData(annotation);
				} catch (Exception e) {
					logger.error("getAnnotationModelViaNamesSplit exception while reading annotation page layer and creating presence", e);
				}				
			}
			aLayerModel.conditions = conditions;
			conditionalLayerModels[m++] = aLayerModel;
		}				
		// Unlike getAnnotationsViaNames, nothing is filtered here: every group gets a layer, even
		// when all of its pages are empty.
		return conditionalLayerModels;
	}
	
	/**
	 * Keeps the text before the first "-page" and collapses duplicates. For example,
	 * "notes-page0", "notes-page1" and "plain" give one key, "notes". "plain" has no "-page", so
	 * substring(0, -1) throws and is ignored.
	 */
	private Map<String, String> stripPageSuffixes(String[] layerNames){
		Map<String, String> map = new HashMap<String, String>();
		
		for (String s : layerNames){
			try{
				String aGroup = s.substring(0, s.indexOf("-page"));
				map.put(aGroup, aGroup);
			} catch (StringIndexOutOfBoundsException e){
				//ignore non-paged layer - this method is for splitting layers that are split across multiple pages
			}
		}
		
		return map;
	}

	/**
	 * Null data gives an empty, non-null annotation. When parsing leaves ann_fcs null, the result
	 * is null instead. Otherwise the parsed annotation is returned with properties and text
	 * editing enabled, so callers can see three distinct outcomes.
	 */
	protected static VirtualViewerSnowAnn readAnnotation(byte[] annData,
			int pageIndex) {
		VirtualViewerSnowAnn annotation = new VirtualViewerSnowAnn();
		if (annData == null)
			return annotation;
		annotation.SANN_read_ann(
				new DataInputStream(new ByteArrayInputStream(annData)),
				pageIndex);
		annotation.EnableProperties = true;
		annotation.EnableEditText = true;
		return annotation.ann_fcs != null ? annotation : null;
	}

	/**
	 * Returns 0 for a null id, or one starting with a dot, without contacting the content handler.
	 * Otherwise it resolves the content with page 0 requested and returns that content's page
	 * count.
	 */
	@Override
	public int getPageCount(String uniqueDocId, String clientInstanceId, Object httpServletRequest) throws VirtualViewerAPIException {
		logger.trace("getPageCount: {}", uniqueDocId);
		if (uniqueDocId == null || uniqueDocId.startsWith(".")) {
			return 0;
		}
		RasterMaster master = new RasterMaster();
		if (logger.isDebugEnabled()) {
			master.setPrintStack(true);
		} else {
			master.setPrintStack(false);
		}

		DocumentIdAndContent content = resolveDocument(clientInstanceId, uniqueDocId,  Integer.valueOf(0), httpServletRequest);

		int pageCount = content.getPageCount();

		return pageCount;
	}

	/**
	 * Check if the page is searchable by checking if there is text in the
	 * document or if an OCR result is cached for this document
	 * 
	 * @param documentId
	 *            the document ID
	 * 
	 * @return true if the document is searchable or there is a cached OCR result
	 */
	protected boolean isPageSearchable(String documentId,
			DataInputStream inputStream, SnowDoc snowDoc, String clientInstanceId, Object httpServletRequest, OcrHelper ocrHelper) throws VirtualViewerAPIException {
		if (null == inputStream && null == snowDoc){
			//no page content loaded - check the whole document
			return isDocumentSearchable(documentId, clientInstanceId, httpServletRequest, ocrHelper);
		}
		if (ocrHelper.hasCachedOcr(documentId, clientInstanceId, httpServletRequest)) {
			return true;
		}
		// With no cached OCR, the answer depends on whether the stream or SnowDoc already holds
		// text.
		RasterMaster master = new RasterMaster();
		return DocumentText.documentHasText(master, inputStream, snowDoc);
	}

	/**
	 * A null ocrHelper is replaced by one built from the configuration alone. Only the first
	 * content element and the SnowDoc for page 0 are checked for text.
	 */
	@Override
	public boolean isDocumentSearchable(String documentId, String clientInstanceId,
			Object httpServletRequest, OcrHelper ocrHelper) throws VirtualViewerAPIException {
		if(ocrHelper == null){
			ocrHelper = new OcrHelper(config);
		}
		if (ocrHelper.hasCachedOcr(documentId, clientInstanceId, httpServletRequest)) {
			return true;
		}
		RasterMaster master = new RasterMaster();
		DocumentIdAndContent content = resolveDocument(clientInstanceId, documentId, Integer.valueOf(0), httpServletRequest);
		return DocumentText.documentHasText(master, content.getDataInputStream(0), content.getSnowDocForPage(0));
	}

	/**
	 * Returns the text rectangles of one page, or null when the page has no text. With cached OCR,
	 * the OCR stream is used as format 59, with the dpi read from the first page of the original
	 * stream. Otherwise the format and dpi come from the SnowDoc, or from sniffing the stream plus
	 * the configuration.
	 */
	@Override
	public NamedRect[] getPageTextRects(String documentId,
			String clientInstanceId, int pageIndex,
			boolean withSearchHighlights, Object httpServletRequest)
			throws VirtualViewerAPIException {
		DocumentIdAndContent content = this.resolveDocument(clientInstanceId, documentId, Integer.valueOf(pageIndex), httpServletRequest);
		DataInputStream inputStream = content.getDataInputStreamForPage(pageIndex);
		SnowDoc snowDoc = content.getSnowDocForPage(pageIndex);
		NamedRect[] results = null;
	
		RasterMaster master = new RasterMaster();
		int filetype;
		int dpi;
		boolean useOcr;
		OcrHelper ocrHelper = new OcrHelper(master, config);
		
		if (ocrHelper.hasCachedOcr(documentId, clientInstanceId, httpServletRequest)) {
			master.IMGLOW_get_fileinfo(inputStream, 0);
			dpi = master.getXdpi();
			filetype = 59;
			inputStream = ocrHelper.getOcrStream(content, clientInstanceId, httpServletRequest, content.getContentBytes(0));
			useOcr = true;
		} else {
			if (snowDoc != null) {
				filetype = snowDoc.fileType;
				dpi = snowDoc.resolution(); 
			} else {
				filetype = master.IMGLOW_get_filetype(inputStream);
				dpi = config.getDpiForFormat(filetype);
			}
			useOcr = false;
		} 
		

		double nPWidth = config.getWidthForFormat(filetype);
		double nPHeight = config.getHeightForFormat(filetype);
	
		// The raster library is asked about text only when OCR is not used and the SnowDoc is
		// absent or reports no text.
		if (!useOcr && (snowDoc == null || !snowDoc.hasText()) && !master.IMGLOW_page_has_text(inputStream, content.getPageOffset(pageIndex))) {
			logger.trace("Page {} does not contain text.", pageIndex);
		} else {
			results = DocumentText.getTextRects(content, snowDoc, pageIndex, dpi, inputStream, 
					filetype, withSearchHighlights, nPWidth, nPHeight);
		}
		
		return results;
	}

	/**
	 * With split-by-page layers, the per-page id annotationId-page<pageIndex> is fetched, matching
	 * the names getAnnotationsViaNameSplit reads. In both cases the bytes are parsed for
	 * pageIndex.
	 */
	@Override
	public VirtualViewerSnowAnn getAnnotation(String clientInstanceId,
			String documentId, String annotationId, int pageIndex,
			Object httpServletRequest) {
		
		if (config.isSplitLayersByPage()) {
			String aPageLayer = annotationId + "-page" + pageIndex;
			return fetchServerAnnotation(this.servletName, clientInstanceId, documentId, aPageLayer, pageIndex, httpServletRequest);
		} else {
			return fetchServerAnnotation(this.servletName, clientInstanceId, documentId, annotationId, pageIndex, httpServletRequest);
		}
	}

	/**
	 * Maps each layer id to an array with one XML string per page. Pages without annotations, and
	 * pages whose condition is not a SnowAnnotationPageData, keep null entries.
	 */
	@Override
	public Map<String, String[]> getAnnotationXml(String clientInstanceId,
			String documentId, int pageCount, Object httpServletRequest)
			throws VirtualViewerAPIException {

		ConditionalAnnotationLayer[] models = getAnnotationLayers(documentId, clientInstanceId, pageCount, httpServletRequest);
		HashMap<String, String[]> map = new HashMap<String, String[]>();
		try {
	
			for (ConditionalAnnotationLayer model : models) {
				String modelId = model.getId();
				String[] xmlArray = new String[model.conditions.length]; 
				for (int modelIndex = 0; modelIndex < model.conditions.length; modelIndex++) {
					LayerSource modelSource = model.conditions[modelIndex];
					if (modelSource.hasAnnotations()) {
						if (modelSource instanceof SnowAnnotationPageData) {
							VirtualViewerSnowAnn snowAnn = ((SnowAnnotationPageData) modelSource).getAnnotations();
	
							if (snowAnn != null) {
								SnowXMLWriter xmlTreePage = snowAnn.SANN_write_ann_xml_page(null, modelId);
								if (xmlTreePage != null) {
									String serialXmlPage = snowAnn.SANN_write_ann_xml_document(xmlTreePage).toString();
									xmlArray[modelIndex] = serialXmlPage;
								}
							}
						}
					}
				}
				map.put(modelId, xmlArray);
			}
			return map;
		} catch (IOException e) {
			logger.error("getAllPagesAnnotationsForDocument annotation XML error: documentId {}, clientInstanceId {}", new Object[]{documentId, clientInstanceId, e});
			throw new VirtualViewerAPIException(e.getMessage());
		}
	}

	/**
	 * Joins the three strings with no separator between them.
	 */
	private static String buildAnnotationKey(String clientInstanceId, String uniqueDocId, String annotationKey) {
		return clientInstanceId + uniqueDocId + annotationKey;
	}

    /**
     * Creates the shared cache lazily, passing 50L to LRUHashtable.
     */
    private static void ensureAnnotationCache() {   
        if (annotationDataCache == null) {
        	annotationDataCache = new LRUHashtable<String, byte[]>(50L);
        }
    }
    
	/**
	 * Static, so it can be called without a processor reference. It finds the processor registered
	 * under servletName, or the only one registered, and asks that processor's content handler for
	 * the layer bytes. Lookup or handler failures are logged and give null. A missing result means
	 * null data is parsed, which gives an empty annotation.
	 */
	public static VirtualViewerSnowAnn fetchServerAnnotation(
			String servletName,
			String clientInstanceId, 
			String uniqueDocId,
			String annotationKey,
			int pageIndex,
			Object httpServletRequest) {
		VirtualViewerSnowAnn annotation = null;
		byte[] annotationData = null;
		try {
	        ContentHandlerInput input = new ContentHandlerInput(uniqueDocId, clientInstanceId, httpServletRequest);
	        input.setAnnotationId(annotationKey);
	        
	        ContentHandlerResult result = getProcessor(servletName).getContentHandler().getAnnotationContent(input);
			if (result != null) {
				annotationData = result.getAnnotationContent();
			}
	        
			annotation = readAnnotation(annotationData, pageIndex);
		} catch (VirtualViewerAPIException e) {
			logger.error("getServerSnowAnn FlexSnap exception", e);
		}

		return annotation;
	}

	public static void logDecompressTime(String uniqueDocId, int pageIndex,
			long decompressElapsedTime) {
		logger.debug("Decompress {} page index={} took {} milliseconds", new Object[]{uniqueDocId, pageIndex, decompressElapsedTime});
	}


	/**
	 * Decodes the handler's watermark bytes as UTF-8. Returns an empty string when there is no
	 * result or no content.
	 */
	@Override
	public String getWatermarksJson(String documentId,
			String clientInstanceId, 
			Object httpServletRequest) throws VirtualViewerAPIException {
		String watermarks = "";
		ContentHandlerInput input = new ContentHandlerInput(documentId, clientInstanceId, httpServletRequest);
		ContentHandlerResult result = getContentHandler().getWatermarkContent(input);
		byte[] content = null;
		if (result != null) {
			content = result.getWatermarkContent();
		}
		if (content != null){
			try {
				watermarks = new String(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("Unsupported encoding in watermarks JSON file", e);
			}
		}
		return watermarks;
	}

	/**
	 * Same contract as getWatermarksJson: an empty string when there are no bookmark bytes.
	 */
	@Override
	public String getBookmarksXml(String documentId, 
			String clientInstanceId,
			Object httpServletRequest) throws VirtualViewerAPIException {

		String bookmarks = "";

		ContentHandlerInput input = new ContentHandlerInput(documentId, clientInstanceId, httpServletRequest);

		ContentHandlerResult result = getContentHandler().getBookmarkContent(input);
		byte[] content = null;
		if (result != null) {
			content = result.getBookmarkContent();
		}
		if (content != null){
			try {
				bookmarks = new String(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("Unsupported encoding in bookmarks XML file", e);
			}
		}

		return bookmarks;
	}

	/**
	 * Unlike the watermark and bookmark methods, this returns null instead of an empty string when
	 * there is no notes content.
	 */
	@Override
	public String getNotesXml(String documentId,
			String clientInstanceId,
			Object httpServletRequest) throws VirtualViewerAPIException {

		ContentHandlerInput input = new ContentHandlerInput(documentId, clientInstanceId, httpServletRequest);

		ContentHandlerResult result = getContentHandler().getNotesContent(input);
		byte[] content=null;
		String notes=null;
		if (result != null) {
			content = result.getNotesContent();
		}
		if (content != null){
			try {
				notes = new String(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("Unsupported encoding in notes XML",e);
			}
		}
		return notes;
	}

	/**
	 * Copies all caller entries into a new input that carries only the client instance and the
	 * request, with no document id, and forwards it to the content handler.
	 */
	@Override
	public void notifyEvent(String clientInstanceId, 
			Map entries,
			Object httpServletRequest) throws VirtualViewerAPIException {
		ContentHandlerInput input = new ContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setHttpServletRequest(httpServletRequest);
		
		input.putAll(entries);
		
		getContentHandler().eventNotification(input);
	}

	/**
	 * Pairs ids and display names by index. The length of the result follows the id array.
	 */
	@Override
	public KeyValue[] getAvailableDocuments(String clientInstanceId, Object httpServletRequest)
			throws VirtualViewerAPIException {
		ContentHandlerInput input = new ContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setHttpServletRequest(httpServletRequest);
		ContentHandlerResult pageResult = getContentHandler().getAvailableDocumentIds(input);
		String[] docIds=pageResult.getAvailableDocumentIds();
		String[] docNames=pageResult.getAvailableDisplayNames();
	      
		KeyValue[] documents=new KeyValue[docIds.length];
		for(int i=0;i<docIds.length;i++){
			documents[i]=new KeyValue(docIds[i],docNames[i]);
		}
		return documents;
	}

	@Override
	public String getCacheRootPath(String clientInstanceId) {
		return baseUrl == null ? ServerSettings.getTempDir() : baseUrl;
	}

	/**
	 * Resolves content covering the requested page, then converts that page to SVG bytes.
	 */
	@Override
	public PageData openSvgPage(String documentId, String clientInstanceId,
			RasterMaster master, int index, boolean allowUnsupportedFormatLoad,
			Object request) throws VirtualViewerAPIException, DocumentException {
		DocumentIdAndContent content = resolveDocument(clientInstanceId, documentId, Integer.valueOf(index), request);
		return openSvgPageFromContent(content, clientInstanceId, master, index, allowUnsupportedFormatLoad, request);
	}

	/**
	 * Copies metadata in the same way as openPageFromContent. renderSvg sets only the source, not
	 * the format or page count.
	 */
	@Override
	public PageData openSvgPageFromContent(DocumentIdAndContent content,
			String clientInstanceId, RasterMaster master, int index,
			boolean allowUnsupportedFormatLoad, Object request)
			throws VirtualViewerAPIException, DocumentException {
		if (content == null){
			return null;
		}
		String documentId = content.getDocumentId();
		PageData pageData = new PageData();
		logger.trace("getSVG: {}, page index={}", documentId, index);
		pageData.setLabel(content.getDisplayName());
		pageData.setSizeInCache(content.getSizeInCache());
		pageData.setName(content.getDocumentId());
		pageData.setAttributes(content.getMetadata());
		renderSvg(content, pageData, master, index, clientInstanceId, request);
		return pageData;
	}

	/**
	 * Produces SVG bytes in one of three ways. A SnowDoc generates code 102 output for its page.
	 * Format 90 content with a stream goes through the DWG converter, which uses the whole first
	 * element. Other content goes through IMG_vector_to_svg, reading from the stream or from a
	 * file stream opened for the call. Output that does not come from a SnowDoc is trimmed to the
	 * length the converter reports in length[0].
	 */
	private void renderSvg(DocumentIdAndContent content, PageData imageWrapper,
			RasterMaster master, int index, String clientInstanceId, Object request) throws VirtualViewerAPIException, DocumentException {

		DataInputStream inputStream = content.getDataInputStreamForPage(index);
		File file = content.getFileForPage(index);
		int internalPageId = content.getPageOffset(index);

		byte[] imageBytes = null;
		if (master == null) {
			master = new RasterMaster();
		}
		SnowDoc snowDoc = content.getSnowDocForPage(index);
		
		int[] length = new int[1];
		int[] height = new int[1];
		
		// The filetype is sniffed from the file only when there is no stream; otherwise it comes
		// from the stream, even when a SnowDoc exists.
		int filetype = inputStream == null && file != null ? master.IMGLOW_get_filetype(file.getAbsolutePath()) : master.IMGLOW_get_filetype(inputStream);
		

		if(snowDoc != null){
			try {
				imageBytes = snowDoc.generateImage(102, internalPageId);
			} catch (SnowException e) {
				logger.error("Error creating an SVG for a SnowDocable document: {}", content.getDocumentId());
			}
			// length is cleared on the SnowDoc path. The trim below is guarded by snowDoc == null,
			// so length is never read there.
			length = null;
		} else {
			configureRasterForFiletype(filetype, master);
	
			if (inputStream != null && filetype == 90) {
				imageBytes = convertDwgToSvg(master, content, clientInstanceId, request, length, height);
			} else if (inputStream != null) {
				imageBytes = master.IMG_vector_to_svg(inputStream, length, height, internalPageId);
			} else {
				try {
					// The file stream is closed once conversion returns, and any exception becomes
					// a DocumentException.
					try (FileInputStream fis = new FileInputStream(file)) {
						imageBytes = master.IMG_vector_to_svg(new DataInputStream(fis), length, height, internalPageId);
					}
				} catch (Exception e) {
					throw new DocumentException("Exception when trying to create SVG");
				}
			}
		}
		
		if (imageBytes == null) {
			throw new VirtualViewerAPIException("Error converting to SVG");
		}
		
		// When the buffer is longer than the reported length, it is cut down. For example, a
		// 4096-byte buffer with length[0] of 3000 becomes 3000 bytes.
		if (snowDoc == null && imageBytes.length > length[0]) {
			imageBytes = ImageUtils.trimBytes(imageBytes, length[0]);
		}
		imageWrapper.setSource(new BytePageSource(imageBytes));
	}

	/**
	 * Reads comma-separated layer names from the hiddenImageLayers request parameter, so the
	 * request must be an HttpServletRequest. Every layer not named there is passed as a visible
	 * index. When the per-document cache directory exists, it is set as the DWG working path with
	 * a trailing backslash. If setting it fails, only a warning is logged and the document is
	 * converted without external references.
	 */
	private byte[] convertDwgToSvg(RasterMaster master,
			DocumentIdAndContent content, String clientInstanceId,
			Object request, int[] length, int[] height) {
		byte[] imageBytes;
		
		byte[] dwgBytes = content.getContentBytes(0);

		String paramValue = ((HttpServletRequest) request).getParameter("hiddenImageLayers");
		String[] hiddenLayers = null; 
		if (paramValue != null) {
			hiddenLayers = paramValue.split(",");
		}
		String[] layers = master.IMGLOW_get_dwg_layers(dwgBytes, height); 
		int[] visibleLayers = selectVisibleLayers(hiddenLayers, layers);
	
		String path = buildCachePath(clientInstanceId, content.getDocumentId());

		if (path != null) {
			File dir = new File(path);
			if (dir.isDirectory()) {
				String dwgPath = dir.getAbsolutePath() + "\\";
				try {						
					master.IMGLOW_set_dwg_path(dwgPath);
				} catch (Exception e) {
					logger.warn("Problem setting the working directory to {} in order to process document ID: {}. Document will appear without external references.", dwgPath, content.getDocumentId());
				}
			}
		}

		imageBytes = master.IMG_dwg_to_svg_mem(dwgBytes, length, height, visibleLayers, 0);
		return imageBytes;
	}

	/**
	 * Returns the indices of layers whose names are not hidden. For example, with layers A, x, B,
	 * y, C, z and B hidden, the names sit at positions 0, 2 and 4, and the result is [0, 2].
	 */
	private int[] selectVisibleLayers(String[] hiddenLayers, String[] layers) {
		int[] visibleLayers = new int[layers.length / 2];
		//layers holds two entries per layer, the layer name first
		int index = 0;
		for (int i = 0; i < layers.length - 1; i+=2){
			String layerName = layers[i]; //n-th layer name
			if (hiddenLayers == null || !Arrays.asList(hiddenLayers).contains(layerName)){
				visibleLayers[index++] = i / 2;  
			}
		}
		return Arrays.copyOf(visibleLayers, index);
	}

	/**
	 * Fetches straight from the content handler and bypasses the document cache. For content with
	 * elements, only the first element is returned; otherwise the single document content is
	 * returned.
	 */
	@Override
	public byte[] getDocumentBytes(String uniqueDocId,
			String clientInstanceId, Object httpServletRequest)
			throws VirtualViewerAPIException {

		ContentHandlerInput input = new ContentHandlerInput(uniqueDocId, clientInstanceId, httpServletRequest);
		ContentHandlerResult result = getContentHandler().getDocumentContent(input);
		
		List<byte[]> contents = (List<byte[]>) result.get("KEY_DOCUMENT_CONTENT_ELEMENTS");
		if (contents != null && !contents.isEmpty()){
			return contents.get(0);
		}

		return result.getDocumentContent();
	}

	/**
	 * Removes the document from both the content cache and the configured data cache, each under
	 * its own key. Returns true if either removal took place.
	 */
	public boolean removeCachedDocument(String documentId,
			String clientInstanceId, Object httpServletRequest)
			 {
		boolean success = contentCache.removeCachedContent(documentId, clientInstanceId, httpServletRequest);
		String key = config.getDataCache().buildCacheKey(documentId, clientInstanceId, httpServletRequest);
		if (config.getDataCache().containsKey(key)){
			config.getDataCache().remove(key);
			success = true;
		}
		return success;
	}
	
}
