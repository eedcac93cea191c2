package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.SnowLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ehcache.Cache;
import org.slf4j.Logger;

public class EhcacheCache<Value> implements ContentCache<Value> {

	private Cache<String, Value> ehcache;
	private String cacheName; // Used for logging
	private ConversionOptions conversionOptions;
	private Logger logger = SnowLoggerFactory.getLogger(EhcacheCache.class);

	/**
	 * Each cache keeps the key layout of the options it was built with.
	 */
	private List<String> cacheKeyFields; //List of fields to use for cache key generation
	private static final String documentIdKey = "documentId";
	private static final String clientInstanceIdKey = "clientInstanceId"; // Optional

	public EhcacheCache(Cache<String, Value> ehcache, String cacheName, ConversionOptions conversionOptions) {
		this.ehcache = ehcache;
		this.cacheName = cacheName;
		this.conversionOptions = conversionOptions;

		configureKeyFields(this.conversionOptions.getCacheKeyComponents());
	}

	@Override
	public Value put(String key, Value value) {
		logger.debug("Putting {} into {} cache", key, cacheName);
		ehcache.put(key, value);
		return value;
	}

	@Override
	public synchronized Value get(String key) {
		if (logger.isDebugEnabled() && ehcache.containsKey(key)) {
			logger.debug("{} cache hit for {}", cacheName, key);
		}
		return ehcache.get(key);
	}

	@Override
	public synchronized void remove(String key) {
		logger.debug("Removing {} from {} cache", key, cacheName);
		ehcache.remove(key);
	}

	@Override
	public boolean containsKey(String key) {
		return ehcache.containsKey(key);
	}

	/**
	 * The comma separated property can be used to configure the fields
	 * to use to generate the cache key.  This should either be null or 
	 * documentId,clientInstanceId
	 */
	private void configureKeyFields(String props) {
		cacheKeyFields = new ArrayList<String>();
		if (props == null) {
			cacheKeyFields.add(documentIdKey);
		}
		else {
			// Parts are not trimmed, so " clientInstanceId" matches neither known field and adds
			// only its name.
			String[] strings = props.split(",");
			cacheKeyFields.addAll(Arrays.asList(strings));
		}
	}

	@Override
	public String buildCacheKey(String documentId, String clientInstanceId, Object context) {
		// Fields are joined without a separator and context is ignored. For
		// documentId,clientInstanceId with ids a and b this gives documentId=aclientInstanceId=b.
		StringBuilder key = new StringBuilder();
		String field;
		for(int i=0; i<cacheKeyFields.size(); i++) {
			field = cacheKeyFields.get(i);
			key.append(field);
			key.append("=");
			if (field.equalsIgnoreCase(documentIdKey)) {
				if (documentId != null) {
					key.append(documentId);
				}
			}
			else if (field.equalsIgnoreCase(clientInstanceIdKey)) {
				key.append(clientInstanceId);
			}
		}
		return key.toString();
	}
}
