package com.quanelix.common.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * A Hashtable that has a capacity, in some user decided
 * unit of measure, and that will automatically free space in the hashtable
 * when necessary, evicting the least recently used keys first.
 * 
 * Calling get(key) or put(key, value) marks the key as most recently used.
 * 
 */
public abstract class CapacityLimitedHashtable<K,V> extends ConcurrentHashMap<K,V> {	
	private long capacity;
	private List<K> keyOrder;
	private static Logger logger = SnowLoggerFactory.getLogger(CapacityLimitedHashtable.class);
	private static final Object lock = new Object();
	
	public CapacityLimitedHashtable(long capacity) {
		this.capacity = capacity;	
		keyOrder = new ArrayList<K>();
	}	
	
	/**
	 * Some cache implementations may allow elements to individually exceed the capacity.
	 */
	protected boolean allowsOversize(){
		return false;
	}
	
	/**
	 * Get the current data size held by the cache
	 */
	public int currentSize(){
		Iterator<V> iterator=  super.values().iterator();
		int ret = 0;
		while(iterator.hasNext()){
			V data = iterator.next();
			ret += getObjectSize(data);
		}
		return ret;
	}
	
	public abstract long getObjectSize(V object);
	
	@Override
	public V remove(Object key) {
		synchronized(lock){
		keyOrder.remove(key);
		return super.remove(key);
		}
	}
	
	@Override
	public V put(K key,V value){
		synchronized(lock){
			long currentSize = getObjectSize(value);
			if(currentSize>capacity && !allowsOversize()) {
				logger.trace("For key: {}, data size ({}) > capacity ({}). Not caching",key,currentSize,capacity);
				return null;
			}
			
			//1- Remove until currentSize + additionalSize is less than capacity
			while(!keyOrder.isEmpty() && currentSize + currentSize() > capacity){
				K lastKey = keyOrder.get(keyOrder.size()-1);
				super.remove(lastKey);
				keyOrder.remove(lastKey);
			}			
			
			//2- Add
			keyOrder.remove(key); //duplicates not welcome
			keyOrder.add(0, key);
			return super.put(key, value);
		}
	}
	
	
	/**
	 * Also sets the passed key as the most recently used by this cache.
	 */
	synchronized public V get(Object key){
		synchronized(lock){
		if(keyOrder.remove(key))
			keyOrder.add(0, (K) key);
		return super.get(key);
		}	
	}
}
