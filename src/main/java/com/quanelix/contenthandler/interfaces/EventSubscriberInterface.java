/*
 * Declares one callback through which a handler is notified of an event described by the
 * ContentHandlerInput it receives.
 */
package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface EventSubscriberInterface {
	public ContentHandlerResult eventNotification(ContentHandlerInput in) throws VirtualViewerAPIException;
}
