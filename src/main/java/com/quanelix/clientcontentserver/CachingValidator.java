/*
 * Wraps another CacheValidator and stores its yes/no answer in an Ehcache, so repeated checks for
 * the same session, document and cache action skip the delegate.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.interfaces.CacheValidator;

import org.ehcache.Cache;

public class CachingValidator implements CacheValidator {

	private CacheValidator delegate;
	private Cache<String, Boolean> validationCache;
	
	public CachingValidator(CacheValidator delegate, Cache<String, Boolean> validationCache) {
		this.delegate = delegate;
		this.validationCache = validationCache;
	}
	
	@Override
	public ContentHandlerResult validateCache(ContentHandlerInput input) {
		String session = input.getHttpServletRequest().getSession(true).getId();
		String docId = input.getDocumentId();
		// Example key: session "S1", document "D7" and the GET action give "S1_D7_GET". Any other
		// action value maps to "S1_D7_PUT", and getSession(true) creates a session when none
		// exists.
		String action = input.get(ContentHandlerInput.KEY_CACHE_ACTION) == ContentHandlerInput.VALUE_CACHE_ACTION_GET ? "GET" : "PUT";
		String key = session + "_" + docId + "_" + action;
		Boolean existing = validationCache.get(key);
		if(existing != null) {
			SnowLoggerFactory.getLogger(CachingValidator.class).debug("Validation cache entry found for {}", key);
			//Return the existing result:
			ContentHandlerResult result = new ContentHandlerResult();
			// A hit builds a result holding only this flag, so any other entries the delegate
			// originally returned are not reproduced.
			result.put("KEY_USE_OF_CACHE_ALLOWED", existing);
			return result;
		}
		else {
			//Acquire value from delegate:
			ContentHandlerResult result = delegate.validateCache(input);
			//Add to cache:
			Boolean allowed = (Boolean)result.get("KEY_USE_OF_CACHE_ALLOWED");
			// A result without the flag is not cached, so the delegate is asked again on the next
			// call with this key.
			if(allowed != null)
			validationCache.put(key, allowed);
			//return result:
			return result;
		}
	}

}
