package com.quanelix.common.utils;

import java.awt.Dimension;

public class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * Get the width and height of an image that will constrain the given image within maxDimension on both width and
	 * height, preserving aspect ratio.
	 * 
	 * This method assumes that the larger dimension should be equal to maxDimension.
	 * 
	 * @param xdpi x dpi of source image
	 * @param ydpi y dpi of source image
	 */
	public static Dimension getThumbnailSize(int maxDimension, int srcWidth, int srcHeight, int xdpi, int ydpi) {
		int width;
		int height;

		xdpi = Math.max(xdpi, 1);
		ydpi = Math.max(ydpi, 1);

		if (((double)srcHeight / ydpi) > ((double)srcWidth / xdpi)) {
			height = maxDimension;
			width = computeScaledSize(srcHeight, srcWidth, height, ydpi, xdpi);
		} else {
			width = maxDimension;
			height = computeScaledSize(srcWidth, srcHeight, width, xdpi, ydpi);
		}
		return new Dimension(width, height);
	}

	private static int computeScaledSize(int srcSize, int srcOtherSize, int targetSize, int srcDpi, int maxScaleDpi) {
		return (int)((targetSize / (double)srcSize) * srcOtherSize * Math.max(srcDpi, 1) / Math.max(maxScaleDpi, 1));
	}

	public static boolean adjustForXYDPI(RasterMaster rim) {
		if (rim.getYdpi() == 0) {
			return false;
		}
		if (rim.getXdpi() != rim.getYdpi()) {
			rim.IMG_resize_bitmap(rim.getWidth(), rim.getXdpi() * rim.getHeight() / rim.getYdpi());
			rim.setYdpi(rim.getXdpi());
			return true;
		} else {
			return false;
		}
	}

	//This method detects if the y dpi is different from the xdpi and if so recalculates the height based on the xdpi.
	//It does not change the actual image size (unlike adjustForXYDPI)
	public static int getAdjustedHeightForYDPI(RasterMaster rim) {
		if (rim.getYdpi() == 0) {
			return rim.getHeight();
		}
		if (rim.getXdpi() != rim.getYdpi()) {
			return rim.getXdpi() * rim.getHeight() / rim.getYdpi();
		} else {
			return rim.getHeight();
		}
	}

	public static byte[] increaseBytes(byte[] inByte) {
		byte[] out = new byte[inByte.length * 2];
		System.arraycopy(inByte, 0, out, 0, inByte.length);
		return out;
	}

	public static byte[] trimBytes(byte[] inByte, int realSize) {
		byte[] out = new byte[realSize];
		System.arraycopy(inByte, 0, out, 0, Math.min(inByte.length, realSize));
		return out;
	}
}
