/*
 * Declares document creation from the request's ContentHandlerInput, with the outcome reported in
 * a ContentHandlerResult or a VirtualViewerAPIException.
 */
package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface CreateDocumentInterface {
	public ContentHandlerResult createDocument(ContentHandlerInput in) throws VirtualViewerAPIException;
}
