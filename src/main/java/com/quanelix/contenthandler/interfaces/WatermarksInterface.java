/*
 * Declares reading and deleting of watermark content; the parameter is named state but has the
 * same ContentHandlerInput type the other handler interfaces take.
 */
package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface WatermarksInterface {
	public ContentHandlerResult getWatermarkContent(ContentHandlerInput state) throws VirtualViewerAPIException;
	public ContentHandlerResult deleteWatermarkContent(ContentHandlerInput state) throws VirtualViewerAPIException;
}
