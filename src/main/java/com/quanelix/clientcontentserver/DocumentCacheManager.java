package com.quanelix.clientcontentserver;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.contenthandler.interfaces.CacheValidator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

public class DocumentCacheManager {
	private ContentCache<DocumentIdAndContent> cache;
	private Logger logger;
	private CacheValidator validator;
	/**
	 * One lock per cache key, kept for the life of this manager, so every build or locked put of
	 * that key shares it.
	 */
	private ConcurrentHashMap<String, Lock> documentLocks = new ConcurrentHashMap<String, Lock>();

	public DocumentCacheManager(ContentCache<DocumentIdAndContent> cache, Logger logger, CacheValidator validator) {
		super();
		this.cache = cache;
		this.logger = logger;
		this.validator = validator;
	}

	/**
	 * Caches the passed-in content if appropriate
	 */
	public void cacheContent(DocumentIdAndContent content, String clientId, Object context) {
		// Verify the validator allows caching
		if (cache == null || content == null || !isCacheAllowed(content.getDocumentId(), clientId, context, false)) {
			return;
		}
		
		String cacheKey = cache.buildCacheKey(content.getDocumentId(), clientId, context);
		cache.put(cacheKey, content);
		logger.info("Creating cache entry for {}", cacheKey);
	}
	
	/**
	 * Returns content from cache if present, and data from handler otherwise.
	 */
	public DocumentIdAndContent getOrCreateContent(ContentBuilder builder, String docId, String clientId, Object context) throws VirtualViewerAPIException {
		// Verify the validator allows caching
		boolean cacheAllowed = isCacheAllowed(docId, clientId, context, false);

		// The key layout comes from the cache implementation; NullContentCache uses the bare
		// docId.
		String cacheKey = cache.buildCacheKey(docId, clientId, context);
		Lock newLock = new ReentrantLock();
		// Only one Lock is ever inserted into the ConcurrentHashMap for a particular key and returned
		Lock oldLock = documentLocks.putIfAbsent(cacheKey, newLock);
		// If putIfAbsent returns non-null, no new lock was inserted
		Lock lock = (oldLock != null) ? oldLock : newLock;
		
		// Only one thread can create/cache this document at a time
		lock.lock();
		try {
			// Try cache lookup. Could be a cache miss, OR there may not be caching enabled.
			DocumentIdAndContent cachedContent = cache.get(cacheKey);
			// On a miss null is passed and build runs fully; on a hit this result's sparse pages
			// are merged into the cached object.
			DocumentIdAndContent finalResult = builder.setPreloadedContent(cachedContent).build();
			
			// cacheKey is guaranteed to be locked
			if (cacheAllowed) {
				cache.put(cacheKey, finalResult);
			}
			return finalResult;
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Put the passed-in content into the cache while holding the document's lock.
	 * This is a good way to do a blocking cache store when building the content
	 * from another source.
	 */
	public DocumentIdAndContent putContentLocked(DocumentIdAndContent newContent, String clientId, Object context)
			throws VirtualViewerAPIException {
		// Returns null when nothing was stored, otherwise the same object passed in.
		if (cache == null || newContent.getDocumentId() == null ||
				!isCacheAllowed(newContent.getDocumentId(), clientId, context, false)) {
			return null;
		}
		
		String cacheKey = cache.buildCacheKey(newContent.getDocumentId(), clientId, context);
		Lock newLock = new ReentrantLock();
		// Only one Lock is ever inserted into the ConcurrentHashMap for a particular key and returned
		Lock oldLock = documentLocks.putIfAbsent(cacheKey, newLock);
		// If putIfAbsent returns non-null, no new lock was inserted
		Lock lock = (oldLock != null) ? oldLock : newLock;
		
		// Only one thread can create/cache this document at a time
		lock.lock();
		try {
			cache.put(cacheKey, newContent);
			return newContent;
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Get content from the cache
	 */
	public DocumentIdAndContent getCachedContent(String docId, String clientId, Object context) {
		// Verify the validator allows the caller to retrieve from cache
		if (cache == null || docId == null || !isCacheAllowed(docId, clientId, context, true)) {
			return null; 
		}

		String cacheKey = cache.buildCacheKey(docId, clientId, context);
		DocumentIdAndContent content = cache.get(cacheKey);

		if (content != null) {
			logger.debug("Cache hit for {}", cacheKey);
		}

		return content;
	}

	/**
	 * Clears an item from the cache
	 */
	public boolean removeCachedContent(String docId, String clientId, Object context) {
		if (cache == null) {
			return false;
		}

		// True only if the key existed before removal; NullContentCache always reports false.
		boolean found = false;
		String cacheKey = cache.buildCacheKey(docId, clientId, context);

		if (cache.containsKey(cacheKey)) {
			cache.remove(cacheKey);
			found = true;
		}

		logger.info("Removing cache entry for {}; entry existed: {}", cacheKey, found);
		return found;
	}

	/**
	 * Using the assigned CacheValidator, determine whether or not the document can be put into the cache
	 * 
	 * @param isGet If true, querying whether getting from cache is allowed; if false, whether putting into the cache is allowed
	 */
	public boolean isCacheAllowed(String docId, String clientId, Object context, boolean isGet) {
		if (validator == null) {
			return true;
		}

		ContentHandlerInput cacheInput = new ContentHandlerInput(docId, clientId, context);
		cacheInput.put(ContentHandlerInput.KEY_CACHE_ACTION,
				(isGet ? ContentHandlerInput.VALUE_CACHE_ACTION_GET : ContentHandlerInput.VALUE_CACHE_ACTION_PUT));
		ContentHandlerResult cacheValidation = validator.validateCache(cacheInput);

		boolean allowed = true;
		// A missing validator or a null result allows the action. A non-null result must hold
		// KEY_USE_OF_CACHE_ALLOWED as a Boolean, or the cast or unboxing throws.
		if (cacheValidation != null) {
			allowed = ((Boolean) cacheValidation.get("KEY_USE_OF_CACHE_ALLOWED")).booleanValue();
		}

		return allowed;
	}

}
