/*
 * Fixed Properties table mapping each input format name plus ".format" to an output format name.
 * getInstance builds it on the first call, and later calls return the same object.
 */
package com.quanelix.clientcontentserver;

import java.util.Properties;

public class FormatMappings extends Properties {
	private static FormatMappings instance = null;

	/**
	 * Return the singleton mappings
	 */
	public static FormatMappings getInstance() {
		if (instance == null) {
			instance = new FormatMappings();
		}
		return instance;
	}

	/**
	 * Private CTOR
	 */
	private FormatMappings() {
		// Raster image formats such as BMP, GIF, JPEG, PNG and JPEG2000 all map to TIFF_JPEG,
		// while most TIFF variants below map to themselves.
		put("BMP_UNCOMPRESSED.format", "TIFF_JPEG");
		put("BMP_COMPRESSED.format", "TIFF_JPEG");
		put("GIF.format", "TIFF_JPEG");
		put("GIF_INTERLACED.format", "TIFF_JPEG");
		put("JPEG.format", "TIFF_JPEG");
		put("PNG.format", "TIFF_JPEG");
		put("JPEG2000.format", "TIFF_JPEG");
		put("TIFF_LZW.format", "TIFF_LZW");
		put("PDF.format", "PDF");
		// AFP, ASCII, IOCA, MMR and PTOCA all map to the same TIFF_G4_FAX output.
		put("AFP.format", "TIFF_G4_FAX");
		put("ASCII.format", "TIFF_G4_FAX");
		put("IOCA.format", "TIFF_G4_FAX");
		put("MMR.format", "TIFF_G4_FAX");
		put("PTOCA.format", "TIFF_G4_FAX");
		put("TIFF_2D.format", "TIFF_2D");
		put("TIFF_ABIC.format", "TIFF_ABIC");
		put("TIFF_ABIC_BW.format", "TIFF_ABIC_BW");
		put("TIFF_CMYK.format", "TIFF_CMYK");
		put("TIFF_G3_FAX.format", "TIFF_G3_FAX");
		put("TIFF_G4_FAX.format", "TIFF_G4_FAX");
		put("TIFF_G4_FAX_FO.format", "TIFF_G4_FAX_FO");
		put("TIFF_G4_FAX_STRIP.format", "TIFF_G4_FAX_STRIP");
		put("TIFF_HUFFMAN.format", "TIFF_HUFFMAN");
		put("TIFF_JBIG.format", "TIFF_JBIG");
		put("TIFF_JPEG.format", "TIFF_JPEG");
		put("TIFF_PACK.format", "TIFF_PACK");
		put("TIFF_UNCOMPRESSED.format", "TIFF_UNCOMPRESSED");
		// The key default.format maps to TIFF_LZW, the same value as TIFF_LZW.format.
		put("default.format", "TIFF_LZW"); // default
	}

}
