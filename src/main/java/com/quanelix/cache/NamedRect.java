/*
 * Serializable pair of a public name and an IMG_RECT, both set once by the constructor.
 */
package com.quanelix.cache;

import Snow.IMG_RECT;

import java.io.Serializable;

public class NamedRect implements Serializable {

	public String name;
	public IMG_RECT rect;
	
	public NamedRect(String name, IMG_RECT rect) {
		this.name = name;
		this.rect = rect;
	}	
}
