/*
 * Counts every entry as size one, so the capacity limits the number of entries.
 */
package com.quanelix.common.utils;

public class LRUHashtable<K,V> extends CapacityLimitedHashtable<K,V> {
	private static final int defaultSize = 5;
	@Override
	public long getObjectSize(Object object) {	
		return 1;
	}
	
	public LRUHashtable(long max){
		super(max);
	}	
}
