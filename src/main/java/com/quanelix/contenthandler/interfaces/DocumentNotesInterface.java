/*
 * Declares reading and deleting of document notes; both take the request's ContentHandlerInput,
 * return a ContentHandlerResult, and signal failure with VirtualViewerAPIException.
 */
package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface DocumentNotesInterface {
	public ContentHandlerResult getNotesContent(ContentHandlerInput input) throws VirtualViewerAPIException;
	public ContentHandlerResult deleteNotesContent(ContentHandlerInput input) throws VirtualViewerAPIException;
}
