/*
 * Declares one operation that sends document content described by the request's
 * ContentHandlerInput and reports the outcome as a ContentHandlerResult.
 */
package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface SendDocumentInterface {
	public ContentHandlerResult sendDocumentContent(ContentHandlerInput input) throws VirtualViewerAPIException;
}
