/*
 * Declares the annotation operations a content handler can offer: listing names, reading content
 * and properties, and saving and deleting, each driven by a ContentHandlerInput and answered with
 * a ContentHandlerResult.
 */
package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface AnnotationsInterface {

	public ContentHandlerResult getAnnotationNames(ContentHandlerInput cin) throws VirtualViewerAPIException;
	public ContentHandlerResult getAnnotationContent(ContentHandlerInput cin)
			throws VirtualViewerAPIException;
	public ContentHandlerResult getAnnotationProperties(ContentHandlerInput cin) throws VirtualViewerAPIException;
	/**
	 * Save and delete have the same shape as the reads, and failures surface as
	 * VirtualViewerAPIException.
	 */
	public ContentHandlerResult saveAnnotationContent(ContentHandlerInput cin)throws VirtualViewerAPIException;
	public ContentHandlerResult deleteAnnotation(ContentHandlerInput cin)
			throws VirtualViewerAPIException;
}
