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
 * Page, metadata, search and save operations on one document, addressed by documentId and usually
 * clientInstanceId. context is passed through untyped, so any object compiles.
 */
public interface DocumentService {
  PageData openPage(String documentId, String clientInstanceId, RasterMaster raster, int pageIndex, boolean loadImage, Object context) throws VirtualViewerAPIException;

  PageData openPageFromContent(DocumentIdAndContent documentContent, String clientInstanceId, RasterMaster raster, int pageIndex, boolean loadImage, Object context) throws VirtualViewerAPIException;

  boolean verifyPage(DocumentIdAndContent documentContent, String clientInstanceId, RasterMaster raster, int pageIndex) throws VirtualViewerAPIException;

  ByteArrayStore getPageFromList(PageList pageList, int pageIndex, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  ConditionalAnnotationLayer[] listContentInfo(String documentId, String clientInstanceId, int pageIndex, Object context) throws VirtualViewerAPIException;

  int getPageCount(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  boolean runSearch(String documentId, String clientInstanceId, Object context, OcrHelper ocrHelper) throws VirtualViewerAPIException;

  NamedRect[] getPageSummaries(String documentId, String clientInstanceId, int pageIndex, boolean includeDetails, Object context) throws VirtualViewerAPIException;

  Map<String, String[]> getIndexEntries(String documentId, String clientInstanceId, int pageIndex, Object context) throws VirtualViewerAPIException;

  /**
   * The only document lookup here that declares no checked exception.
   */
  VirtualViewerSnowAnn getAnnotation(String documentId, String layerName, String clientInstanceId, int pageIndex, Object context);

  String getDocumentName(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  String getDocumentTitle(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  String getDocumentInfo(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  void setDocumentProperties(String documentId, Map properties, Object context) throws VirtualViewerAPIException;

  KeyValue[] listPageRecords(String documentId, Object context) throws VirtualViewerAPIException;

  boolean saveDocument(RasterMaster raster, String documentId, String clientInstanceId, boolean overwrite, Object context) throws VirtualViewerAPIException;

  /**
   * startPage and endPage bound the pages searched. The three booleans are passed by position, so
   * callers must keep their order.
   */
  SearchResult searchPages(String documentId, AnnotationDocument document, String searchTerm, int startPage, int endPage, boolean caseSensitive, boolean wholeWord, boolean highlight, Object context) throws VirtualViewerAPIException;

  String encodeKey(String key);

  byte[] getDocumentBytes(String documentId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  /**
   * Same inputs as openPage, but may also throw the checked DocumentException.
   */
  PageData openPageChecked(String documentId, String clientInstanceId, RasterMaster raster, int pageIndex, boolean loadImage, Object context) throws VirtualViewerAPIException, DocumentException;

  /**
   * Same inputs as openPageFromContent, with DocumentException added to the checked exceptions.
   */
  PageData openPageFromContentChecked(DocumentIdAndContent documentContent, String clientInstanceId, RasterMaster raster, int pageIndex, boolean loadImage, Object context) throws VirtualViewerAPIException, DocumentException;

  /**
   * pageNumber is a boxed Integer, so callers may pass null. rsc is untyped.
   */
  DocumentIdAndContent resolveDocument(String documentName, String documentId, Integer pageNumber, Object rsc) throws VirtualViewerAPIException;
}
