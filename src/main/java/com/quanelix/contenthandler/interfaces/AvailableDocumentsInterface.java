/*
 * Declares one lookup that returns, inside a ContentHandlerResult, the document ids available for
 * the given request.
 */
package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface AvailableDocumentsInterface {
	public ContentHandlerResult getAvailableDocumentIds(ContentHandlerInput cin) throws VirtualViewerAPIException;
}
