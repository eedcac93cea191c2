package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.RasterMaster;

import java.io.DataInputStream;

/**
 * Utility class to detect a file type, and return an integer representing it.
 *
 */
public class FileTypeDetector {
	/**
	 * Compression values compared against TIFF tag 259 in detectFileType.
	 */
	private final static int COMPRESSION_NONE = 1;
	private final static int COMPRESSION_CCITT_RLE = 2;
	private final static int COMPRESSION_CCITT_T4 = 3;
	private final static int COMPRESSION_CCITT_T4_2D = 45;
	private final static int COMPRESSION_CCITT_T6 = 4;
	private final static int COMPRESSION_LZW = 5;
	private final static int COMPRESSION_PACKBITS = 32773;
	private final static int COMPRESSION_OJPEG = 6;
	private final static int COMPRESSION_JBIG = 34661;

	private FileTypeDetector() {
		// Do nothing, should not be instantiated.
	}

	/**
	 * Detect the file type for a given stream.
	 * 
	 * @param raster
	 *            The raster master object.
	 * @param dis
	 *            The data input stream.
	 * @param page
	 *            The page number for multi-page files.
	 * @return The filetype.
	 */
	public static int detectFileType(RasterMaster raster, DataInputStream dis, int page) {
		// First thing, we get the filetype using the stream...
		int fileType = raster.IMGLOW_get_filetype(dis);

		// If the file format is one that supports tiff tags, we are going to get
		// the compression tag.
		if (isSupportedType(fileType)) {
			// Receives the tag value. It stays 0 if nothing is written, and 0 matches no
			// compression case, so the type is kept.
			int[] array = new int[1];
			// 259 is the TIFF compression tag
			raster.IMGLOW_get_tiff_tag(259, 0, array, dis, null, page);
			int compression = array[0];
			fileType = mapCompressionToType(fileType, compression);
		}

		return fileType;
	}

	private static int mapCompressionToType(int fileType, int compression) {
		// Unknown compression values keep the detected type; RLE, T4 and T4 2D map to one type.
		int newFileType = fileType;

		switch (compression) {
		case COMPRESSION_NONE:
			newFileType = 0;
			break;
		case COMPRESSION_CCITT_RLE:
		case COMPRESSION_CCITT_T4:
		case COMPRESSION_CCITT_T4_2D:
			newFileType = 8;
			break;
		case COMPRESSION_CCITT_T6:
			newFileType = 10;
			break;
		case COMPRESSION_LZW:
			newFileType = 9;
			break;
		case COMPRESSION_OJPEG:
			newFileType = 40;
			break;
		case COMPRESSION_PACKBITS:
			newFileType = 16;
			break;
		case COMPRESSION_JBIG:
			newFileType = 66;
			break;
		default:
			break;
		}

		return newFileType;
	}

	public static boolean isSupportedType(int fileType) {

		// Only these types get the compression lookup. Every type mapCompressionToType can return
		// is listed, so a remapped type remains supported.
		switch (fileType) {
		case 0:
		case 7:
		case 8:
		case 9:
		case 10:
		case 16:
		case 17:
		case 40:
		case 46:
		case 47:
		case 51:
		case 66:
		case 67:
		case 73:
			return true;
		default:
			return false;
		}
	}
}
