/*
 * Declares one cache check whose signature lists no VirtualViewerAPIException, so it cannot throw
 * that checked exception.
 */
package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;

public interface CacheValidator {
	public ContentHandlerResult validateCache(ContentHandlerInput in);
}
