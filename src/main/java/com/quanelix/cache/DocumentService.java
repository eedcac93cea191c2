/*
 * Declares the read side for one document: opening pages as raster or SVG, counting pages,
 * thumbnails, annotation layers and XML, bookmarks, watermarks, notes, text rectangles, search and
 * OCR. Page-opening methods come in pairs. One is addressed by documentId and the other takes a
 * DocumentIdAndContent, the type resolveDocument returns, and both return PageData. Every method
 * except getAnnotation and getCacheRootPath declares VirtualViewerAPIException.
 */
package com.quanelix.cache;

import com.quanelix.cache.annotation.AnnotationDocument;
import com.quanelix.cache.annotation.ConditionalAnnotationLayer;
import com.quanelix.cache.annotation.OcrHelper;
import com.quanelix.clientcontentserver.DocumentIdAndContent;
import com.quanelix.common.transport.VirtualViewerSnowAnn;
import com.quanelix.common.utils.RasterMaster;
import com.quanelix.contentadapter.DocumentException;
import com.quanelix.contentadapter.KeyValue;
import com.quanelix.contenthandler.VirtualViewerAPIException;

import java.util.Map;

/**
 * Page, metadata, search and OCR operations on one document, addressed by documentId and usually
 * clientInstanceId. context is passed through untyped, so any object compiles.
 */
public interface DocumentService {
  PageData openPage(String documentId, String clientInstanceId, RasterMaster raster, int pageIndex, boolean allowUnsupportedFormatLoad, Object context) throws VirtualViewerAPIException;

  PageData openPageFromContent(DocumentIdAndContent documentContent, String clientInstanceId, RasterMaster raster, int pageIndex, boolean allowUnsupportedFormatLoad, Object context) throws VirtualViewerAPIException;

  /**
   * Unlike the open methods beside it, verifyPage takes no context argument.
   */
  boolean verifyPage(DocumentIdAndContent documentContent, String clientInstanceId, RasterMaster raster, int pageIndex) throws VirtualViewerAPIException;

  /**
   * The pages come as a PageList of PageLabel entries, each a document name plus a page number.
   */
  ByteArrayStore getThumbnails(PageList pageList, int thumbnailSize, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  /**
   * pageCount is passed in, not looked up, so the caller needs it beforehand, for example from
   * getPageCount.
   */
  ConditionalAnnotationLayer[] getAnnotationLayers(String documentId, String clientInstanceId, int pageCount, Object context) throws VirtualViewerAPIException;

  int getPageCount(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  boolean isDocumentSearchable(String documentId, String clientInstanceId, Object context, OcrHelper ocrHelper) throws VirtualViewerAPIException;

  NamedRect[] getPageTextRects(String documentId, String clientInstanceId, int pageIndex, boolean withSearchHighlights, Object context) throws VirtualViewerAPIException;

  /**
   * Takes clientInstanceId before documentId, the reverse of getPageCount. getAnnotation and
   * resolveDocument use the same order. Both are Strings, so a swap compiles silently.
   */
  Map<String, String[]> getAnnotationXml(String clientInstanceId, String documentId, int pageCount, Object context) throws VirtualViewerAPIException;

  VirtualViewerSnowAnn getAnnotation(String clientInstanceId, String documentId, String layerName, int pageIndex, Object context);

  String getBookmarksXml(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  String getWatermarksJson(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  String getNotesXml(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  /**
   * properties is a raw Map, so no key or value types are checked.
   */
  void notifyEvent(String clientInstanceId, Map properties, Object context) throws VirtualViewerAPIException;

  KeyValue[] getAvailableDocuments(String clientInstanceId, Object context) throws VirtualViewerAPIException;

  /**
   * Unlike the other per-document methods, performOcr also takes a RasterMaster alongside the ids.
   */
  boolean performOcr(RasterMaster raster, String documentId, String clientInstanceId, boolean forceOcr, Object context) throws VirtualViewerAPIException;

  /**
   * startPage and endPage bound the pages searched; an endPage of -1 searches to the last page.
   */
  SearchResult searchPages(String searchTerm, AnnotationDocument document, String clientInstanceId, int startPage, int endPage, boolean matchCase, boolean wantOcr, boolean includeTextContext, Object context) throws VirtualViewerAPIException;

  String getCacheRootPath(String clientInstanceId);

  byte[] getDocumentBytes(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  /**
   * The page as SVG. Same inputs as openPage, but may also throw the checked DocumentException.
   */
  PageData openSvgPage(String documentId, String clientInstanceId, RasterMaster raster, int pageIndex, boolean allowUnsupportedFormatLoad, Object context) throws VirtualViewerAPIException, DocumentException;

  PageData openSvgPageFromContent(DocumentIdAndContent documentContent, String clientInstanceId, RasterMaster raster, int pageIndex, boolean allowUnsupportedFormatLoad, Object context) throws VirtualViewerAPIException, DocumentException;

  /**
   * requestedPage is a boxed Integer, so callers may pass null.
   */
  DocumentIdAndContent resolveDocument(String clientInstanceId, String documentId, Integer requestedPage, Object context) throws VirtualViewerAPIException;
}
