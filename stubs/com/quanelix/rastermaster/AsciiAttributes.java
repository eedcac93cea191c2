/*
 * Stand-in for the imaging library's plain-text layout settings, which cannot be had here. Margins
 * and page sizes are in thousandths of an inch; the defaults are those RetrievalConfigurator writes.
 */
package com.quanelix.rastermaster;

public class AsciiAttributes {
	public int XDpi = 200;
	public int YDpi = 200;
	public int leftMargin = 1000;
	public int rightMargin = 1000;
	public int topMargin = 750;
	public int bottomMargin = 750;
	public int tabStop = 8;
	public int pageWidth = 8500;
	public int pageHeight = 11000;
	/** -1 sizes the font to fit charsPerLine and linesPerPage. */
	public int pointSize = -1;
	public int charsPerLine = 80;
	public int linesPerPage = 60;
	public boolean weight = false;
	public boolean italic = false;
	public String typeFace = "TimesRoman";
	public int lineSpacing = 0;
	public double charSpacing = 0;
}
