/*
 * Declares eight document operations, each taking a clientInstanceId and a pass-through context
 * object. deleteLayer and renameLayer return nothing, exportDocument returns raw bytes, and the
 * other five return a ContentHandlerResult.
 */
package com.quanelix.cache;

import com.quanelix.cache.annotation.AnnotationDocument;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

/**
 * Operations that save, send, export, e-mail or upload a document model or rename and delete its
 * annotation layers; every one may fail with
 * VirtualViewerAPIException.
 */
public interface ContentService {
  /**
   * close, closeAfter and updateOnly are adjacent booleans, so swapping two of them still
   * compiles.
   */
  ContentHandlerResult saveDocument(AnnotationDocument document, String clientInstanceId, ContentOptions options, boolean close, boolean closeAfter, boolean updateOnly, Object context) throws VirtualViewerAPIException;

  ContentHandlerResult saveAnnotations(AnnotationDocument document, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  ContentHandlerResult sendDocument(AnnotationDocument document, String clientInstanceId, ContentOptions options, Object context, boolean optimize, int baseDpi) throws VirtualViewerAPIException;

  void deleteLayer(String documentId, String layerId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  void renameLayer(String documentId, String layerId, String newLayerId, String clientInstanceId, Object context) throws VirtualViewerAPIException;

  /**
   * Takes clientInstanceId first, unlike the save and send methods, and returns the bytes instead
   * of a ContentHandlerResult.
   */
  byte[] exportDocument(String clientInstanceId, AnnotationDocument document, ContentOptions options, Object context) throws VirtualViewerAPIException;

  ContentHandlerResult emailDocument(AnnotationDocument document, String clientInstanceId, ContentOptions options, EmailSettings record, Object context) throws VirtualViewerAPIException;

  /**
   * Starts with context, and both context and upload are untyped Objects, so passing them in the
   * wrong order compiles without complaint.
   */
  ContentHandlerResult uploadDocument(Object context, Object upload, String clientInstanceId, String documentId, byte[] content) throws VirtualViewerAPIException;
}
