/*
 * Stand-in for the imaging library's missing-page exception, which cannot be had here.
 */
package com.quanelix.rastermaster.exceptions;

public class PageNotFoundException extends SnowException {
	public PageNotFoundException(String message) {
		super(message);
	}
}
