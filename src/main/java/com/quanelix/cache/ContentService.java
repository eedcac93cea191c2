package com.quanelix.cache;

import com.quanelix.cache.annotation.AnnotationDocument;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

/**
 * Operations that process, export, rename or store document content; every one may fail with
 * VirtualViewerAPIException.
 */
public interface ContentService {
  /**
   * The three boolean flags have no names here and are passed by position, so argument order must
   * be kept exactly.
   */
  ContentHandlerResult processContent(AnnotationDocument document, String clientInstanceId, ContentOptions options, boolean firstOption, boolean secondOption, boolean thirdOption, Object context) throws VirtualViewerAPIException;

  ContentHandlerResult handleContent(AnnotationDocument document, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  ContentHandlerResult processContentWithOptions(AnnotationDocument document, String clientInstanceId, ContentOptions options, Object context, boolean overwrite, int pageIndex) throws VirtualViewerAPIException;

  void renameDocument(String documentId, String newName, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  void updateDocumentField(String documentId, String fieldName, String fieldValue, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  byte[] exportContent(String documentId, AnnotationDocument document, ContentOptions options, Object context) throws VirtualViewerAPIException;

  ContentHandlerResult processContentWithRecord(AnnotationDocument document, String clientInstanceId, ContentOptions options, DocumentRecord record, Object context) throws VirtualViewerAPIException;

  /**
   * request and response are untyped Objects, so a swapped pair still compiles.
   */
  ContentHandlerResult storeContent(Object request, Object response, String documentId, String clientInstanceId, byte[] content) throws VirtualViewerAPIException;
}
