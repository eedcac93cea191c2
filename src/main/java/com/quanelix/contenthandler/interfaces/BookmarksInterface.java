/*
 * Declares reading and deleting of bookmark content; each takes the request's ContentHandlerInput
 * and reports the outcome in a ContentHandlerResult or a VirtualViewerAPIException.
 */
package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface BookmarksInterface {
	public ContentHandlerResult getBookmarkContent(ContentHandlerInput in) throws VirtualViewerAPIException;
	public ContentHandlerResult deleteBookmarkContent(ContentHandlerInput in) throws VirtualViewerAPIException;
}
