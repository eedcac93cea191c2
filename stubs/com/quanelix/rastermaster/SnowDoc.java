/*
 * Stand-in for the imaging library's office document, which cannot be had here. Office formats are
 * not supported (SnowDocFactory always fails), so no SnowDoc is ever made; only the members the
 * project calls are declared.
 */
package com.quanelix.rastermaster;

import Snow.SNBD_SEARCH_RESULT;

import com.quanelix.rastermaster.exceptions.PageNotFoundException;
import com.quanelix.rastermaster.exceptions.SnowException;

public abstract class SnowDoc {
	public int fileType;

	public abstract int resolution();

	public abstract int bitDepth();

	public abstract int getNumberOfPages();

	public abstract double pageWidth();

	public abstract double pageHeight();

	public abstract double pageWidth(int page) throws PageNotFoundException;

	public abstract double pageHeight(int page) throws PageNotFoundException;

	public abstract boolean hasText();

	public abstract byte[] generateImage(int format, int page) throws SnowException;

	public abstract byte[] extractText(int page) throws SnowException;

	public abstract SNBD_SEARCH_RESULT[] searchText(int page, String text, boolean caseSensitive) throws SnowException;

	public abstract SNBD_SEARCH_RESULT[] searchRegex(int page, String pattern) throws SnowException;
}
