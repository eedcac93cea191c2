package com.quanelix.common.utils;

/**
 * A LRUByte limited implementation keeps track of array of bytes or
 * implementor of Sizeable class
 * @see Sizeable
 */
public class LRUByteLimitedHashtable<K,V> extends CapacityLimitedHashtable<K,V>{
	
	public LRUByteLimitedHashtable(long capacity){
		super(capacity);
	}

	@Override
	public long getObjectSize(Object object) {
		if(object instanceof byte[])
			return ((byte[])object).length;
			
		if(object instanceof Sizeable){
			return((Sizeable)object).getSizeInCache();
		}
		//Can't determine the size of the object
		return 0;
	}

}
