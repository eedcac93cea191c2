/*
 * Stand-in for the imaging library's document exception, which cannot be had here.
 */
package com.quanelix.rastermaster.exceptions;

public class SnowException extends Exception {
	public SnowException(String message) {
		super(message);
	}
}
