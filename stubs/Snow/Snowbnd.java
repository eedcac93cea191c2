/*
 * Stand-in for the imaging library's main object, which cannot be had here. One Snowbnd holds one
 * bitmap and the settings of the last calls. Int results of zero or more succeed and negative ones
 * are ErrorCodes; what the stand-in cannot do answers ErrorCodes.UNSUPPORTED, null or an empty
 * array.
 */
package Snow;

import java.awt.Container;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Snowbnd {

	/** The size of the bitmap data in memory. */
	public static class DibHeader {
		public int biSizeImage;
	}

	public static class Dib {
		public DibHeader header = new DibHeader();
	}

	public Dib dis_dib = new Dib();
	public int alias = 4;
	public boolean decomp_vect;
	public boolean PrintStack;

	private Container frame;
	/** Dpi and bit depth of the last set_document_input or set_pdf_input, for PDF and text pages. */
	private int inputDpi = 300;
	private int inputBitsPerPixel = 24;
	private double documentWidth;
	private double documentHeight;
	private int pdfOutputWidth;
	private int pdfOutputHeight;
	private int decompWidth;
	private int decompHeight;
	private int[] cropRect;
	private int utf8Mode;
	private boolean showExchange;
	private String overlayPath;
	private String overlayParameters;
	private String fontMapPath;
	private String ocrDllPath;
	private String ocrEnginePath;
	private String ocrLanguage = "eng";
	private int defaultDepth = 24;
	private int defaultResolution = 200;
	private int officeBitsPerPix = 24;
	private int officeResolution = 200;
	private double officePagesizeX = 8.5;
	private double officePagesizeY = 11;
	private com.quanelix.rastermaster.AsciiAttributes ascii = new com.quanelix.rastermaster.AsciiAttributes();
	private int width;
	private int height;
	private int xdpi;
	private int ydpi;
	private int bitsPerPixel;

	public void setFrame(Container cs) {
		frame = cs;
	}

	public int IMGLOW_set_pdf_input(int dpi, int bitsPix) {
		inputDpi = dpi;
		inputBitsPerPixel = bitsPix;
		return 0;
	}

	public int IMGLOW_set_document_input(int dpi, int bitsPix, int format) {
		return IMGLOW_set_document_input(dpi, bitsPix, format, 0, 0);
	}

	/** The page size, when given, is in inches. */
	public int IMGLOW_set_document_input(int dpi, int bitsPix, int format, double width, double height) {
		inputDpi = dpi;
		inputBitsPerPixel = bitsPix;
		documentWidth = width;
		documentHeight = height;
		return 0;
	}

	/** The size of the next PDF page written from a bitmap, in points. */
	public int IMGLOW_set_pdf_output(int xsize, int ysize) {
		pdfOutputWidth = xsize;
		pdfOutputHeight = ysize;
		return 0;
	}

	public int IMGLOW_set_decompsize(int xsize, int ysize) {
		decompWidth = xsize;
		decompHeight = ysize;
		return 0;
	}

	public void set_croprect(int x, int y, int w, int h) {
		cropRect = new int[] { x, y, w, h };
	}

	public int setYdpi(int dpi) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMGLOW_set_ascii_attributes(int xdpi, int ydpi, int leftMargin, int rightMargin, int topMargin, int bottomMargin, int tabStop,
			int pageWidth, int pageHeight, int points, int maxChars, int maxLines, boolean bold, boolean italic, String fontName,
			int lineSpacing, double charSpacing) {
		com.quanelix.rastermaster.AsciiAttributes a = new com.quanelix.rastermaster.AsciiAttributes();
		a.XDpi = xdpi;
		a.YDpi = ydpi;
		a.leftMargin = leftMargin;
		a.rightMargin = rightMargin;
		a.topMargin = topMargin;
		a.bottomMargin = bottomMargin;
		a.tabStop = tabStop;
		a.pageWidth = pageWidth;
		a.pageHeight = pageHeight;
		a.pointSize = points;
		a.charsPerLine = maxChars;
		a.linesPerPage = maxLines;
		a.weight = bold;
		a.italic = italic;
		a.typeFace = fontName;
		a.lineSpacing = lineSpacing;
		a.charSpacing = charSpacing;
		ascii = a;
		return 0;
	}

	public int IMGLOW_set_overlay_path(String st) {
		overlayPath = st;
		return 0;
	}

	public int IMGLOW_set_overlay_parameters(String st) {
		overlayParameters = st;
		return 0;
	}

	public int IMGLOW_set_fontmap_path(String st) {
		fontMapPath = st;
		return 0;
	}

	public int IMGLOW_set_UTF_8(int mode) {
		utf8Mode = mode;
		return 0;
	}

	public int getUtf8Mode() {
		return utf8Mode;
	}

	public void setShowExchange(boolean electronic) {
		showExchange = electronic;
	}

	public int getDefaultDepth() {
		return defaultDepth;
	}

	public void setDefaultDepth(int bitsPerPixel) {
		defaultDepth = bitsPerPixel;
	}

	public int getDefaultResolution() {
		return defaultResolution;
	}

	public void setDefaultResolution(int resolution) {
		defaultResolution = resolution;
	}

	public int getOffice_BitsPerPix() {
		return officeBitsPerPix;
	}

	public void setOffice_BitsPerPix(int bitsPerPixel) {
		officeBitsPerPix = bitsPerPixel;
	}

	public int getOffice_resolution() {
		return officeResolution;
	}

	public void setOffice_resolution(short pixelsPerInch) {
		officeResolution = pixelsPerInch;
	}

	public double getOfficePagesizeX() {
		return officePagesizeX;
	}

	public void setOfficePagesizeX(double size) {
		officePagesizeX = size;
	}

	public double getOfficePagesizeY() {
		return officePagesizeY;
	}

	public void setOfficePagesizeY(double size) {
		officePagesizeY = size;
	}

	public void IMGLOW_ocr_set_dll_path(String st) {
		ocrDllPath = st;
	}

	public void IMGLOW_ocr_set_engine_path(String st) {
		ocrEnginePath = st;
	}

	public void IMGLOW_ocr_set_lan(String st) {
		ocrLanguage = st;
	}

	// Office and licence calls: not supported, and a licence is never granted.

	public int IMGLOW_set_ooxml_license_input_stream(InputStream ins) {
		return ErrorCodes.NOT_LICENSED;
	}

	public int IMGLOW_set_license_jar(InputStream jarLicense) {
		return ErrorCodes.NOT_LICENSED;
	}

	public int IMGLOW_set_ooxml_intermediate_format(int formatToConvert, int intermediateFormat) {
		return ErrorCodes.UNSUPPORTED;
	}

	// DWG drawings: not supported.

	public String[] IMGLOW_get_dwg_layers(byte[] ibuff, int[] sizeInfo) {
		return new String[0];
	}

	public byte[] IMG_dwg_to_svg_mem(byte[] in, int[] dwgInfo, int[] svgOut, int[] areas, int page) {
		return null;
	}

	public int IMGLOW_set_dwg_path(String st) {
		return ErrorCodes.UNSUPPORTED;
	}

	/** HTML to PDF: not supported. */
	public byte[] IMG_vector_to_pdf(DataInputStream in, int page, int[] error) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public int IMGLOW_get_image_orientation() {
		return 0;
	}

	// Raster core

	private static byte[] fileBytes(String fileName) {
		try {
			return Files.readAllBytes(Paths.get(fileName));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** Sets what getWidth, getHeight, getXdpi, getYdpi and getBitsPerPixel answer. */
	private void describe(int w, int h, int xd, int yd, int bpp) {
		width = w;
		height = h;
		xdpi = xd;
		ydpi = yd;
		bitsPerPixel = bpp;
		dis_dib.header.biSizeImage = ((w * bpp + 31) / 32) * 4 * h;
	}

	public int IMGLOW_get_filetype(String st) {
		return Images.detect(fileBytes(st));
	}

	public int IMGLOW_get_filetype(DataInputStream in) {
		return Images.detect(Images.readAll(in));
	}

	public int IMGLOW_get_pages(String st) {
		return pages(fileBytes(st));
	}

	public int IMGLOW_get_pages(DataInputStream in) {
		return pages(Images.readAll(in));
	}

	private int pages(byte[] data) {
		int type = Images.detect(data);
		if (type == FormatHash.PDF) {
			return PdfFiles.pageCount(data);
		}
		if (type == FormatHash.ASCII) {
			return TextPages.layout(Images.text(data), ascii).size();
		}
		return type < 0 ? type : Images.pageCount(data);
	}

	public int IMGLOW_get_fileinfo(String st, int page) {
		return fileinfo(fileBytes(st), page);
	}

	public int IMGLOW_get_fileinfo(DataInputStream in, int page) {
		return fileinfo(Images.readAll(in), page);
	}

	/** Describes a page without decoding it. */
	private int fileinfo(byte[] data, int page) {
		int type = Images.detect(data);
		if (type < 0) {
			return type;
		}
		try {
			if (type == FormatHash.PDF) {
				int[] size = PdfFiles.pixelSize(data, page, inputDpi);
				if (size == null) {
					return ErrorCodes.PAGE_NOT_FOUND;
				}
				describe(size[0], size[1], inputDpi, inputDpi, inputBitsPerPixel);
			} else if (type == FormatHash.ASCII) {
				if (page < 0 || page >= pages(data)) {
					return ErrorCodes.PAGE_NOT_FOUND;
				}
				describe(ascii.pageWidth * ascii.XDpi / 1000, ascii.pageHeight * ascii.YDpi / 1000, ascii.XDpi, ascii.YDpi, inputBitsPerPixel);
			} else {
				int[] info = Images.info(data, page);
				if (info == null) {
					return ErrorCodes.PAGE_NOT_FOUND;
				}
				describe(info[0], info[1], info[2], info[3], info[4]);
			}
			return 0;
		} catch (IOException | RuntimeException e) {
			return ErrorCodes.READ_ERROR;
		}
	}

	public int IMGLOW_get_tiff_tag(int tag, int maxBytes, int[] value, String st, byte[] buff, int page) {
		return Images.tiffTag(fileBytes(st), page, tag, value, buff);
	}

	public int IMGLOW_get_tiff_tag(int tag, int maxBytes, int[] value, DataInputStream in, byte[] buff, int page) {
		return Images.tiffTag(Images.readAll(in), page, tag, value, buff);
	}

	public int IMG_decompress_bitmap(String st, int page) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_decompress_bitmap(DataInputStream in, int page) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getXdpi() {
		return xdpi;
	}

	public int getYdpi() {
		return ydpi;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	public double getCropboxX() {
		return 0;
	}

	public double getCropboxY() {
		return 0;
	}

	public byte[] IMG_save_bitmap(int unused1, int unused2, int format, int[] length) {
		length[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public int IMG_save_bitmap(String fileName, int format) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_resize_bitmap(int width, int height) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_create_thumbnail(int width, int height) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_rotate_bitmap(int angle) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_flip_bitmapx() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_flip_bitmapy() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_invert_bitmap() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_color_gray() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_promote_8() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_promote_24() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_window_level(int width, int level, int invGraph) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMGLOW_set_brightness(int bright) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMGLOW_set_contrast(int contrast) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMGLOW_set_gamma(int gamma) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_sharpen_bitmap(int sval) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMG_despeckle_bitmap(int iterations) {
		return ErrorCodes.UNSUPPORTED;
	}

	public byte[] IMGLOW_extract_page(String st, int page, int[] status) {
		status[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public byte[] IMGLOW_extract_page(DataInputStream in, int page, int[] status) {
		status[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public byte[] IMGLOW_extract_page(DataInputStream in, String pageRange, int[] status) {
		status[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public int IMGLOW_append_page(String st, byte[] buff, int format) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int IMGLOW_get_page_rotation(byte[] in, int page) {
		return ErrorCodes.UNSUPPORTED;
	}

	public byte[] IMGLOW_rotate_page(byte[] in, int angleDegrees, int page) {
		return null;
	}

	public boolean IMGLOW_page_is_image(byte[] pageData, int page) {
		return false;
	}

	public byte[] IMG_vector_to_svg(DataInputStream in, int[] length, int[] error, int page) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	// Text

	public boolean IMGLOW_page_has_text(DataInputStream in, int page) {
		return false;
	}

	public byte[] IMGLOW_extract_text(DataInputStream in, int[] size, int[] error, int page) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public SNBD_SEARCH_RESULT[] IMGLOW_search_text(byte[] in, String text, int caseSensitive, int[] error) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return new SNBD_SEARCH_RESULT[0];
	}

	public SNBD_SEARCH_RESULT[] IMGLOW_search_pattern(byte[] in, String pattern, int[] error) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return new SNBD_SEARCH_RESULT[0];
	}

	// OCR

	public boolean IMGLOW_ocr_is_available() {
		return false;
	}

	public byte[] IMGLOW_ocr_bitmap(byte[] in) {
		return null;
	}

	// Export and save

	public byte[] IMGLOW_redact_ann(byte[] in, SnowAnn ann, int color, int[] error) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public byte[] IMGLOW_redact_page(DataInputStream in, Rectangle2D.Double[] rects, int page, int color, int[] error, boolean unused) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public byte[] IMGLOW_appendRedactionAnnots(DataInputStream in, SnowAnn ann, int page) {
		return null;
	}

	public boolean IMGLOW_rects_intersect_with_image_on_page(byte[] pageData, Rectangle2D.Double[] rects) {
		return false;
	}

	public int IMG_save_document(byte[] out, byte[] in, int format) {
		return ErrorCodes.UNSUPPORTED;
	}

	public byte[] IMG_add_watermark(byte[] in, int page, int format, String text, String font, int pointSize, int vertical,
			int direction, int color, boolean transparent) {
		return null;
	}
}
