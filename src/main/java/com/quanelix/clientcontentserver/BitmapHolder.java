/*
 * Holds one bitmap either as a decoded RasterMaster or as saved bytes, never both: each setter
 * clears the other form. decompress and compress convert between the two forms and do nothing when
 * the wanted form is already held.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.RasterMaster;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Class to hold a bitmap, optionally compressed
 * 
 */
public class BitmapHolder {

	private RasterMaster raster = null;
	private byte[] bitmapBytes = null;

	public BitmapHolder() {
	}

	public void setRasterMaster(RasterMaster raster) {
		this.raster = raster;
		this.bitmapBytes = null;
	}

	public void setBitmapBytes(byte[] bitmapBytes) {
		this.bitmapBytes = bitmapBytes;
		this.raster = null;
	}

	public void decompress(RasterMaster rm) {
		if (raster != null) {
			return;
		}
		// The caller's rm receives the decoded image and becomes the held raster, which also drops
		// the bytes.
		rm.IMG_decompress_bitmap(new DataInputStream(new ByteArrayInputStream(
				bitmapBytes)), 0);
		this.setRasterMaster(rm);
	}

	public void compress(int compressionType) {
		if (bitmapBytes != null) {
			return;
		}
		if (raster == null) {
			return;
		}
		byte[] temp = raster.IMG_save_bitmap(compressionType);
		raster = null;
		bitmapBytes = temp;
	}

	public byte[] getBitmapBytes() {
		return bitmapBytes;
	}

}
