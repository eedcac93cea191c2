/*
 * Holds a byte payload and an optional header map, stored and returned by reference without
 * copying, so callers share the same array and map.
 */
package com.quanelix.common.utils;

import java.util.List;
import java.util.Map;

public class URLReturnData {
	
	private byte[] data;
	/**
	 * Stays null unless setHeaderFields is called, including after either constructor.
	 */
	private Map<String, List<String>> headerFields;
	
	public URLReturnData(){
		
	}
	public URLReturnData(byte[] pData) {
		 this();
		 this.data=pData;			
		}

	public void setData(byte[] data) {
		 this.data=data;			
	}

	public void setHeaderFields(Map<String, List<String>> headerFields) {
		this.headerFields=headerFields;
		
	}
	
	public byte[] getData() {
		return data;
	}
	public Map<String, List<String>> getHeaderFields() {
		return headerFields;
	}
	
}
