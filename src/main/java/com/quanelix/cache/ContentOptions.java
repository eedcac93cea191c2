package com.quanelix.cache;

/**
 * Options of one save, export, send or e-mail request, read and changed in place by
 * DocumentModelSaver.
 */
public class ContentOptions {
	/** The output format code; -1 keeps the source format. */
	public int outputFormat;
	/** The indexes of the pages to include; null means every page. */
	public int[] pageIndices;
	public boolean redact;
	public boolean addWatermarks;
	public boolean mergeTextAnnotations;
	public boolean mergeGraphicAnnotations;
	/** Appends the document notes as text pages. */
	public boolean appendPages;
	public boolean showExchangeInfo;
}
