/*
 * Mutable holder for render settings: bit depth, dpi, a render format code and an optional target
 * width and height. Either constructor fills the fields directly, and each value has a plain
 * getter and setter.
 */
package com.quanelix.common.utils;

public class FormatRenderProperties {
	private int bitDepth;
	private int dpi;
	private int renderFormat;
	
	/**
	 * Width and height stay 0.0 when the three-argument constructor is used, so callers cannot
	 * tell an unset size from a zero size.
	 */
	private double width = 0.0;
	private double height = 0.0;

	public FormatRenderProperties(int bitDepth, int dpi, int renderFormat){
		this.bitDepth = bitDepth;
		this.dpi = dpi;
		this.renderFormat = renderFormat;
	}
	public FormatRenderProperties(int bitDepth, int dpi, int renderFormat,
			double width, double height) {
		super();
		this.bitDepth = bitDepth;
		this.dpi = dpi;
		this.renderFormat = renderFormat;
		this.width = width;
		this.height = height;
	}
	public int getBitDepth() {
		return bitDepth;
	}
	public void setBitDepth(int bitDepth) {
		this.bitDepth = bitDepth;
	}
	public int getDpi() {
		return dpi;
	}
	public void setDpi(int dpi) {
		this.dpi = dpi;
	}
	public int getRenderFormat() {
		return renderFormat;
	}
	public void setRenderFormat(int renderFormat) {
		this.renderFormat = renderFormat;
	}
	public double getWidth() {
		return width;
	}
	public void setWidth(double width) {
		this.width = width;
	}
	public double getHeight() {
		return height;
	}
	public void setHeight(double height) {
		this.height = height;
	}
	
	
}
