package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

/**
 * Kept apart from AnnotationsInterface so that one call returns every annotation of the document
 * in a single result.
 */
public interface AllAnnotationsInterface {

	/**
	 * Return all annotations for the specified document
	 * 
	 * @param cin ContentHandlerInput
	 * @return ContentHandlerResult containing the annotations
	 * @throws VirtualViewerAPIException if an error occurs
	 */
	public ContentHandlerResult getAllAnnotationsForDocument(ContentHandlerInput cin)
			throws VirtualViewerAPIException;

}
