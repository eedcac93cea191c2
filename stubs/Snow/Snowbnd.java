/*
 * Stand-in for the imaging library's main object, which cannot be had here. One Snowbnd holds one
 * bitmap and the settings of the last calls. Int results of zero or more succeed and negative ones
 * are ErrorCodes; what the stand-in cannot do answers ErrorCodes.UNSUPPORTED, null or an empty
 * array.
 */
package Snow;

import com.quanelix.rastermaster.AsciiAttributes;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;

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
	private AsciiAttributes ascii = new AsciiAttributes();
	private int width;
	private int height;
	private int xdpi;
	private int ydpi;
	private int bitsPerPixel;
	private BufferedImage image;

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

	public int IMGLOW_set_ascii_attributes(int xdpi, int ydpi, int leftMargin, int rightMargin, int topMargin, int bottomMargin, int tabStop,
			int pageWidth, int pageHeight, int points, int maxChars, int maxLines, boolean bold, boolean italic, String fontName,
			int lineSpacing, double charSpacing) {
		AsciiAttributes a = new AsciiAttributes();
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
		return decompress(fileBytes(st), page);
	}

	public int IMG_decompress_bitmap(DataInputStream in, int page) {
		return decompress(Images.readAll(in), page);
	}

	/** The bitmap in memory, for the annotations burned into it. */
	BufferedImage bitmap() {
		return image;
	}

	private void setImage(BufferedImage img, int xd, int yd) {
		image = img;
		describe(img.getWidth(), img.getHeight(), xd, yd, Images.bitsPerPixel(img.getColorModel().getPixelSize()));
	}

	/** Decodes a page into memory: PDF and text at the input dpi and bit depth, raster files as stored. */
	private int decompress(byte[] data, int page) {
		int type = Images.detect(data);
		if (type < 0) {
			return type;
		}
		try {
			if (type == FormatHash.PDF) {
				BufferedImage img = PdfFiles.render(data, page, inputDpi, inputBitsPerPixel);
				if (img == null) {
					return ErrorCodes.PAGE_NOT_FOUND;
				}
				setImage(img, inputDpi, inputDpi);
			} else if (type == FormatHash.ASCII) {
				List<List<String>> pages = TextPages.layout(Images.text(data), ascii);
				if (page < 0 || page >= pages.size()) {
					return ErrorCodes.PAGE_NOT_FOUND;
				}
				setImage(TextPages.render(pages.get(page), ascii, inputBitsPerPixel), ascii.XDpi, ascii.YDpi);
			} else {
				Images.Page decoded = Images.decode(data, page);
				if (decoded == null) {
					return ErrorCodes.PAGE_NOT_FOUND;
				}
				setImage(decoded.image, decoded.xdpi, decoded.ydpi);
			}
		} catch (IOException | RuntimeException e) {
			return ErrorCodes.READ_ERROR;
		}
		cropRect = null;
		if (decompWidth > 0 && decompHeight > 0) {
			setImage(Images.scale(image, decompWidth, decompHeight), xdpi * decompWidth / width, ydpi * decompHeight / height);
		}
		return 0;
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
		return cropRect == null ? 0 : cropRect[0];
	}

	public double getCropboxY() {
		return cropRect == null ? 0 : cropRect[1];
	}

	public int setYdpi(int dpi) {
		describe(width, height, xdpi, dpi, bitsPerPixel);
		return 0;
	}

	/** The bitmap within the crop rectangle, when one is set. */
	private BufferedImage cropped() {
		if (cropRect == null) {
			return image;
		}
		int x = Math.max(0, Math.min(cropRect[0], image.getWidth() - 1));
		int y = Math.max(0, Math.min(cropRect[1], image.getHeight() - 1));
		int w = Math.max(1, Math.min(cropRect[2], image.getWidth() - x));
		int h = Math.max(1, Math.min(cropRect[3], image.getHeight() - y));
		return image.getSubimage(x, y, w, h);
	}

	/** Encodes the bitmap; PDF makes one page of the set_pdf_output size, else of the bitmap at its dpi. */
	private byte[] save(int format) throws IOException {
		if (image == null) {
			return null;
		}
		BufferedImage img = cropped();
		if (format == FormatHash.PDF) {
			float w = pdfOutputWidth > 0 ? pdfOutputWidth : img.getWidth() * 72f / Math.max(1, xdpi);
			float h = pdfOutputHeight > 0 ? pdfOutputHeight : img.getHeight() * 72f / Math.max(1, ydpi);
			return PdfFiles.imagePage(img, w, h);
		}
		return Images.encode(img, format, xdpi, ydpi);
	}

	public byte[] IMG_save_bitmap(int unused1, int unused2, int format, int[] length) {
		try {
			byte[] bytes = save(format);
			length[0] = bytes == null ? (image == null ? ErrorCodes.NO_IMAGE : ErrorCodes.UNSUPPORTED) : bytes.length;
			return bytes;
		} catch (IOException | RuntimeException e) {
			length[0] = ErrorCodes.WRITE_ERROR;
			return null;
		}
	}

	public int IMG_save_bitmap(String fileName, int format) {
		int[] length = new int[1];
		byte[] bytes = IMG_save_bitmap(-1, -1, format, length);
		if (bytes == null) {
			return length[0];
		}
		try {
			Files.write(Paths.get(fileName), bytes);
			return 0;
		} catch (IOException e) {
			return ErrorCodes.WRITE_ERROR;
		}
	}

	/** Moves the crop rectangle with the bitmap when its geometry changes. */
	private void mapCrop(AffineTransform t) {
		if (cropRect != null) {
			Rectangle2D box = t.createTransformedShape(new Rectangle2D.Double(cropRect[0], cropRect[1], cropRect[2], cropRect[3])).getBounds2D();
			cropRect = new int[] { (int) Math.round(box.getX()), (int) Math.round(box.getY()), (int) Math.round(box.getWidth()),
					(int) Math.round(box.getHeight()) };
		}
	}

	public int IMG_resize_bitmap(int w, int h) {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		mapCrop(AffineTransform.getScaleInstance((double) w / width, (double) h / height));
		setImage(Images.scale(image, w, h), xdpi, ydpi);
		return 0;
	}

	/** Scales the bitmap to the size, in colour. */
	public int IMG_create_thumbnail(int w, int h) {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		mapCrop(AffineTransform.getScaleInstance((double) w / width, (double) h / height));
		setImage(Images.scale(Images.convert(image, BufferedImage.TYPE_INT_RGB), w, h), xdpi, ydpi);
		return 0;
	}

	/** Draws the bitmap through the transform onto a new bitmap of the given size and the same kind. */
	private void transform(AffineTransform t, int w, int h, int xd, int yd) {
		int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : image.getType();
		BufferedImage out = type == BufferedImage.TYPE_BYTE_BINARY || type == BufferedImage.TYPE_BYTE_INDEXED
				? new BufferedImage(w, h, type, (IndexColorModel) image.getColorModel()) : new BufferedImage(w, h, type);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(image, t, null);
		g.dispose();
		mapCrop(t);
		setImage(out, xd, yd);
	}

	/** Turns the bitmap clockwise by the angle in hundredths of a degree. */
	public int IMG_rotate_bitmap(int angle) {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		double radians = Math.toRadians(angle / 100.0);
		double sin = Math.abs(Math.sin(radians));
		double cos = Math.abs(Math.cos(radians));
		int w = (int) Math.round(width * cos + height * sin);
		int h = (int) Math.round(width * sin + height * cos);
		AffineTransform t = new AffineTransform();
		t.translate(w / 2.0, h / 2.0);
		t.rotate(radians);
		t.translate(-width / 2.0, -height / 2.0);
		boolean turned = angle % 9000 == 0 && (angle / 9000) % 2 != 0;
		transform(t, w, h, turned ? ydpi : xdpi, turned ? xdpi : ydpi);
		return 0;
	}

	public int IMG_flip_bitmapx() {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		transform(new AffineTransform(-1, 0, 0, 1, width, 0), width, height, xdpi, ydpi);
		return 0;
	}

	public int IMG_flip_bitmapy() {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		transform(new AffineTransform(1, 0, 0, -1, 0, height), width, height, xdpi, ydpi);
		return 0;
	}

	/** Maps every colour channel through the function, on an 8-bit gray or a colour copy of the bitmap. */
	private int mapChannels(IntUnaryOperator f) {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		BufferedImage out = new BufferedImage(width, height, bitsPerPixel <= 8 && image.getColorModel().getNumColorComponents() == 1
				? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = image.getRGB(x, y);
				int r = clamp(f.applyAsInt((rgb >> 16) & 0xff));
				int g = clamp(f.applyAsInt((rgb >> 8) & 0xff));
				int b = clamp(f.applyAsInt(rgb & 0xff));
				out.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		}
		setImage(out, xdpi, ydpi);
		return 0;
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	/** Inverts a bilevel bitmap in its data, any other bitmap pixel by pixel. */
	public int IMG_invert_bitmap() {
		if (image != null && image.getType() == BufferedImage.TYPE_BYTE_BINARY) {
			DataBuffer data = image.getRaster().getDataBuffer();
			for (int i = 0; i < data.getSize(); i++) {
				data.setElem(i, ~data.getElem(i));
			}
			return 0;
		}
		return mapChannels(v -> 255 - v);
	}

	public int IMG_color_gray() {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		setImage(Images.convert(image, BufferedImage.TYPE_BYTE_GRAY), xdpi, ydpi);
		return 0;
	}

	public int IMG_promote_8() {
		if (image != null && bitsPerPixel < 8) {
			setImage(Images.convert(image, BufferedImage.TYPE_BYTE_GRAY), xdpi, ydpi);
		}
		return image == null ? ErrorCodes.NO_IMAGE : 0;
	}

	public int IMG_promote_24() {
		if (image != null && bitsPerPixel < 24) {
			setImage(Images.convert(image, BufferedImage.TYPE_INT_RGB), xdpi, ydpi);
		}
		return image == null ? ErrorCodes.NO_IMAGE : 0;
	}

	/**
	 * Maps the gray values from level - width / 2 to level + width / 2 onto 8-bit gray; a width of 0
	 * or less takes the bitmap's own lowest and highest values.
	 */
	public int IMG_window_level(int windowWidth, int level, int invGraph) {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		java.awt.image.Raster raster = image.getRaster();
		int low = level - windowWidth / 2;
		int high = level + windowWidth / 2;
		if (windowWidth <= 0) {
			low = Integer.MAX_VALUE;
			high = Integer.MIN_VALUE;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					low = Math.min(low, raster.getSample(x, y, 0));
					high = Math.max(high, raster.getSample(x, y, 0));
				}
			}
		}
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int v = high > low ? (raster.getSample(x, y, 0) - low) * 255 / (high - low) : 0;
				out.getRaster().setSample(x, y, 0, clamp(v));
			}
		}
		setImage(out, xdpi, ydpi);
		return 0;
	}

	/** Adds the brightness, as a percentage of full scale; 0 changes nothing. */
	public int IMGLOW_set_brightness(int bright) {
		return bright == 0 ? 0 : mapChannels(v -> v + bright * 255 / 100);
	}

	/** Stretches the values about the middle by (100 + contrast) percent; 0 changes nothing. */
	public int IMGLOW_set_contrast(int contrast) {
		return contrast == 0 ? 0 : mapChannels(v -> (v - 128) * (100 + contrast) / 100 + 128);
	}

	/** Applies the gamma, in hundredths; 100 changes nothing. */
	public int IMGLOW_set_gamma(int gamma) {
		return gamma == 100 || gamma <= 0 ? 0 : mapChannels(v -> (int) Math.round(255 * Math.pow(v / 255.0, 100.0 / gamma)));
	}

	/** Sharpens with a 3x3 kernel whose strength is the value's size in percent. */
	public int IMG_sharpen_bitmap(int sval) {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		float k = Math.abs(sval) / 100f;
		float[] kernel = { 0, -k, 0, -k, 1 + 4 * k, -k, 0, -k, 0 };
		BufferedImage rgb = Images.convert(image, BufferedImage.TYPE_INT_RGB);
		setImage(new ConvolveOp(new Kernel(3, 3, kernel), ConvolveOp.EDGE_NO_OP, null).filter(rgb, null), xdpi, ydpi);
		return 0;
	}

	/** Clears black pixels of a bilevel bitmap that touch no other black pixel, the given number of times. */
	public int IMG_despeckle_bitmap(int iterations) {
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		if (bitsPerPixel != 1) {
			return ErrorCodes.UNSUPPORTED;
		}
		for (int i = 0; i < iterations; i++) {
			BufferedImage out = Images.convert(image, BufferedImage.TYPE_BYTE_BINARY);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if ((image.getRGB(x, y) & 0xffffff) == 0 && !hasBlackNeighbour(x, y)) {
						out.setRGB(x, y, 0xffffffff);
					}
				}
			}
			image = out;
		}
		return 0;
	}

	private boolean hasBlackNeighbour(int x, int y) {
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int nx = x + dx;
				int ny = y + dy;
				if ((dx != 0 || dy != 0) && nx >= 0 && ny >= 0 && nx < width && ny < height && (image.getRGB(nx, ny) & 0xffffff) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	public byte[] IMGLOW_extract_page(String st, int page, int[] status) {
		return extractPages(fileBytes(st), Collections.singletonList(page), status);
	}

	public byte[] IMGLOW_extract_page(DataInputStream in, int page, int[] status) {
		return extractPages(Images.readAll(in), Collections.singletonList(page), status);
	}

	/** The range holds 1-based page numbers separated by commas, as "1,2,5". */
	public byte[] IMGLOW_extract_page(DataInputStream in, String pageRange, int[] status) {
		List<Integer> pages = new ArrayList<Integer>();
		try {
			for (String number : pageRange.split(",")) {
				pages.add(Integer.parseInt(number.trim()) - 1);
			}
		} catch (NumberFormatException e) {
			status[0] = ErrorCodes.PAGE_NOT_FOUND;
			return null;
		}
		return extractPages(Images.readAll(in), pages, status);
	}

	/** The pages as a standalone TIFF, each keeping its compression, or as a standalone PDF. */
	private static byte[] extractPages(byte[] data, List<Integer> pages, int[] status) {
		int type = Images.detect(data);
		Format format = FormatHash.getInstance().getFormat(type);
		status[0] = 0;
		try {
			byte[] out;
			if (type == FormatHash.PDF) {
				out = PdfFiles.extract(data, pages);
			} else if (format != null && format.isTiff()) {
				List<Images.Page> decoded = new ArrayList<Images.Page>();
				for (int page : pages) {
					decoded.add(Images.decode(data, page));
				}
				out = decoded.contains(null) ? null : Images.writeTiff(decoded);
			} else {
				status[0] = type < 0 ? type : ErrorCodes.UNSUPPORTED;
				return null;
			}
			if (out == null) {
				status[0] = ErrorCodes.PAGE_NOT_FOUND;
			}
			return out;
		} catch (IOException | RuntimeException e) {
			status[0] = ErrorCodes.READ_ERROR;
			return null;
		}
	}

	/**
	 * Appends the pages of the data to a TIFF or PDF file, which may not exist yet or be empty. TIFF
	 * pages already in the file keep their compression; the new ones take the format's.
	 */
	public int IMGLOW_append_page(String st, byte[] buff, int format) {
		File file = new File(st);
		try {
			if (format == FormatHash.PDF) {
				PdfFiles.append(file, buff);
				return 0;
			}
			Format f = FormatHash.getInstance().getFormat(format);
			if (f == null || !f.isTiff()) {
				return ErrorCodes.UNSUPPORTED;
			}
			List<Images.Page> pages = file.length() > 0 ? Images.decodeAll(Files.readAllBytes(file.toPath())) : new ArrayList<Images.Page>();
			for (Images.Page page : Images.decodeAll(buff)) {
				pages.add(new Images.Page(page.image, page.xdpi, page.ydpi, format));
			}
			Files.write(file.toPath(), Images.writeTiff(pages));
			return 0;
		} catch (IOException | RuntimeException e) {
			return ErrorCodes.WRITE_ERROR;
		}
	}

	public int IMGLOW_get_page_rotation(byte[] in, int page) {
		try {
			return PdfFiles.rotation(in, page);
		} catch (IOException | RuntimeException e) {
			return ErrorCodes.READ_ERROR;
		}
	}

	public byte[] IMGLOW_rotate_page(byte[] in, int angleDegrees, int page) {
		try {
			return PdfFiles.rotate(in, angleDegrees, page);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public boolean IMGLOW_page_is_image(byte[] pageData, int page) {
		try {
			return PdfFiles.pageIsImage(pageData, page);
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** A PDF page as SVG text; length[0] is its size in bytes. */
	public byte[] IMG_vector_to_svg(DataInputStream in, int[] length, int[] error, int page) {
		byte[] data = Images.readAll(in);
		error[0] = 0;
		try {
			byte[] svg = Images.detect(data) == FormatHash.PDF ? PdfFiles.svg(data, page) : null;
			if (svg == null) {
				error[0] = ErrorCodes.UNSUPPORTED;
				return null;
			}
			length[0] = svg.length;
			return svg;
		} catch (IOException | RuntimeException e) {
			error[0] = ErrorCodes.READ_ERROR;
			return null;
		}
	}

	// Text

	/**
	 * The words of a page with its size in points: PDF text from PDFBox, text files as laid out; a
	 * raster page has no words, only its image. Null when there is no such page.
	 */
	private TextPages.Description words(byte[] data, int page) throws IOException {
		int type = Images.detect(data);
		TextPages.Description d = new TextPages.Description();
		if (type == FormatHash.PDF) {
			try (org.apache.pdfbox.pdmodel.PDDocument doc = PdfFiles.load(data)) {
				if (page < 0 || page >= doc.getNumberOfPages()) {
					return null;
				}
				double[] size = PdfFiles.pageSize(doc.getPage(page));
				d.width = size[0];
				d.height = size[1];
				d.runs.addAll(PdfFiles.runs(doc, page));
			}
		} else if (type == FormatHash.ASCII) {
			List<List<String>> pages = TextPages.layout(Images.text(data), ascii);
			if (page < 0 || page >= pages.size()) {
				return null;
			}
			d.width = ascii.pageWidth * 72 / 1000.0;
			d.height = ascii.pageHeight * 72 / 1000.0;
			d.runs.addAll(TextPages.runs(pages.get(page), ascii));
		} else {
			Images.Page decoded = type < 0 ? null : Images.decode(data, page);
			if (decoded == null) {
				return null;
			}
			d.width = decoded.image.getWidth() * 72.0 / decoded.xdpi;
			d.height = decoded.image.getHeight() * 72.0 / decoded.ydpi;
			d.pictures.add(new TextPages.Picture(0, 0, (float) d.width, (float) d.height, decoded.image));
		}
		return d;
	}

	public boolean IMGLOW_page_has_text(DataInputStream in, int page) {
		byte[] data = Images.readAll(in);
		int type = Images.detect(data);
		if (type != FormatHash.PDF && type != FormatHash.ASCII) {
			return false;
		}
		try {
			TextPages.Description d = words(data, page);
			return d != null && !d.runs.isEmpty();
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** The page description of a page (see TextPages); size[0] is its length in bytes. */
	public byte[] IMGLOW_extract_text(DataInputStream in, int[] size, int[] error, int page) {
		try {
			TextPages.Description d = words(Images.readAll(in), page);
			if (d == null) {
				error[0] = ErrorCodes.PAGE_NOT_FOUND;
				return null;
			}
			byte[] description = TextPages.describe(d);
			size[0] = description.length;
			error[0] = 0;
			return description;
		} catch (IOException | RuntimeException e) {
			error[0] = ErrorCodes.READ_ERROR;
			return null;
		}
	}

	/** Hits in a page description, with rectangles in pixels at the input dpi. */
	public SNBD_SEARCH_RESULT[] IMGLOW_search_text(byte[] in, String text, int caseSensitive, int[] error) {
		error[0] = 0;
		return TextPages.search(in, text, false, caseSensitive == 1, inputDpi);
	}

	public SNBD_SEARCH_RESULT[] IMGLOW_search_pattern(byte[] in, String pattern, int[] error) {
		error[0] = 0;
		return TextPages.search(in, pattern, true, true, inputDpi);
	}

	// OCR

	public boolean IMGLOW_ocr_is_available() {
		return Ocr.available();
	}

	/** A searchable PDF of every page of the document, PDF and text pages rendered at 300 dpi. */
	public byte[] IMGLOW_ocr_bitmap(byte[] in) {
		try {
			int type = Images.detect(in);
			List<Images.Page> pages = new ArrayList<Images.Page>();
			if (type == FormatHash.PDF || type == FormatHash.ASCII) {
				Snowbnd renderer = new Snowbnd();
				renderer.IMGLOW_set_pdf_input(300, 8);
				int count = renderer.pages(in);
				for (int i = 0; i < count; i++) {
					renderer.decompress(in, i);
					pages.add(new Images.Page(renderer.image, renderer.xdpi, renderer.ydpi, FormatHash.TIFF_LZW));
				}
			} else {
				for (Images.Page page : Images.decodeAll(in)) {
					pages.add(new Images.Page(page.image, page.xdpi, page.ydpi, FormatHash.TIFF_LZW));
				}
			}
			return Ocr.recognise(pages, ocrLanguage, ocrEnginePath);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Export and save

	/** A colour packed as red + green << 8 + blue << 16. */
	private static Color packed(int color) {
		return new Color(color & 0xff, (color >> 8) & 0xff, (color >> 16) & 0xff);
	}

	/**
	 * Fills the objects' rectangles of the annotation (sized to the page) in a page description:
	 * the words under them are dropped and the page's images are painted over.
	 */
	public byte[] IMGLOW_redact_ann(byte[] in, SnowAnn ann, int color, int[] error) {
		try {
			TextPages.Description d = TextPages.parse(in);
			double scale = ann.ann_width > 0 ? d.width / ann.ann_width : 72.0 / Math.max(1, ann.ann_dpi);
			Color fill = packed(color);
			for (ANN_GRAPHIC_STRUCT fcs = ann.ann_fcs; fcs != null; fcs = fcs.next) {
				Rectangle2D.Double rect = new Rectangle2D.Double(fcs.rc.left * scale, fcs.rc.top * scale, (fcs.rc.right - fcs.rc.left) * scale,
						(fcs.rc.bottom - fcs.rc.top) * scale);
				d.runs.removeIf(run -> rect.intersects(run.x, run.y - 0.85 * run.height, run.width, run.height));
				d.rects.add(new float[] { (float) rect.x, (float) rect.y, (float) rect.width, (float) rect.height, fill.getRGB() & 0xffffff });
				for (TextPages.Picture picture : d.pictures) {
					Graphics2D g = picture.image.createGraphics();
					g.scale(picture.image.getWidth() / picture.width, picture.image.getHeight() / picture.height);
					g.translate(-picture.x, -picture.y);
					g.setColor(fill);
					g.fill(rect);
					g.dispose();
				}
			}
			error[0] = 0;
			return TextPages.describe(d);
		} catch (RuntimeException e) {
			error[0] = ErrorCodes.READ_ERROR;
			return null;
		}
	}

	/**
	 * Replaces the page of a PDF by its image with the rectangles (points, y from the bottom)
	 * filled, so no text stays under them; the result is that page alone.
	 */
	public byte[] IMGLOW_redact_page(DataInputStream in, Rectangle2D.Double[] rects, int page, int color, int[] error, boolean unused) {
		try {
			byte[] data = Images.readAll(in);
			int dpi = 200;
			BufferedImage img = PdfFiles.render(data, page, dpi, 24);
			if (img == null) {
				error[0] = ErrorCodes.PAGE_NOT_FOUND;
				return null;
			}
			float width = img.getWidth() * 72f / dpi;
			float height = img.getHeight() * 72f / dpi;
			Graphics2D g = img.createGraphics();
			g.scale(dpi / 72.0, dpi / 72.0);
			g.setColor(packed(color));
			for (Rectangle2D.Double rect : rects) {
				g.fill(new Rectangle2D.Double(rect.x, height - rect.y - rect.height, rect.width, rect.height));
			}
			g.dispose();
			error[0] = 0;
			return PdfFiles.imagePage(img, width, height);
		} catch (IOException | RuntimeException e) {
			error[0] = ErrorCodes.READ_ERROR;
			return null;
		}
	}

	/** The page from IMGLOW_redact_page already holds the filled rectangles; it is returned as it is. */
	public byte[] IMGLOW_appendRedactionAnnots(DataInputStream in, SnowAnn ann, int page) {
		return Images.readAll(in);
	}

	/** True when the first page shows an image, which the rectangles may cover. */
	public boolean IMGLOW_rects_intersect_with_image_on_page(byte[] pageData, Rectangle2D.Double[] rects) {
		try {
			return rects.length > 0 && PdfFiles.hasImage(pageData, 0);
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Writes a page description as a one-page PDF into out, when it fits, and returns the PDF's size.
	 */
	public int IMG_save_document(byte[] out, byte[] in, int format) {
		if (format != FormatHash.PDF) {
			return ErrorCodes.UNSUPPORTED;
		}
		try {
			byte[] pdf = PdfFiles.fromDescription(TextPages.parse(in));
			if (pdf.length <= out.length) {
				System.arraycopy(pdf, 0, out, 0, pdf.length);
			}
			return pdf.length;
		} catch (IOException | RuntimeException e) {
			return ErrorCodes.WRITE_ERROR;
		}
	}

	/**
	 * Draws the text on every page of TIFF or PDF data, centred across the page; vertical 0 puts it
	 * at the top, 2 at the bottom, any other value in the middle. Direction 0 is horizontal, 1
	 * vertical (turned a quarter left), 2 along the page's diagonal. The size is in points.
	 */
	public byte[] IMG_add_watermark(byte[] in, int page, int format, String text, String font, int pointSize, int vertical,
			int direction, int color, boolean transparent) {
		Color ink = new Color(packed(color).getRed(), packed(color).getGreen(), packed(color).getBlue(), transparent ? 128 : 255);
		try {
			int type = Images.detect(in);
			if (type == FormatHash.PDF) {
				return PdfFiles.watermark(in, text, pointSize, vertical, direction, ink);
			}
			List<Images.Page> pages = Images.decodeAll(in);
			List<Images.Page> marked = new ArrayList<Images.Page>();
			for (Images.Page p : pages) {
				BufferedImage img = Images.convert(p.image, p.image.getColorModel().getPixelSize() == 1 ? BufferedImage.TYPE_BYTE_BINARY
						: BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.scale(p.xdpi / 72.0, p.ydpi / 72.0);
				g.setFont(new Font(font == null ? Font.SANS_SERIF : font, Font.PLAIN, Math.max(1, pointSize)));
				g.setColor(ink);
				drawMark(g, text, img.getWidth() * 72.0 / p.xdpi, img.getHeight() * 72.0 / p.ydpi, vertical, direction);
				g.dispose();
				marked.add(new Images.Page(img, p.xdpi, p.ydpi, p.format));
			}
			Format f = FormatHash.getInstance().getFormat(type);
			return f != null && f.isTiff() ? Images.writeTiff(marked) : Images.encode(marked.get(0).image, type, marked.get(0).xdpi, marked.get(0).ydpi);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** Draws the text on a page of the size in points, as IMG_add_watermark places it. */
	static void drawMark(Graphics2D g, String text, double width, double height, int vertical, int direction) {
		double angle = direction == 1 ? -Math.PI / 2 : direction == 2 ? -Math.atan2(height, width) : 0;
		double across = direction == 1 ? width : height;
		float textWidth = (float) g.getFontMetrics().getStringBounds(text, g).getWidth();
		float ascent = g.getFontMetrics().getAscent();
		double y = vertical == 0 ? ascent : vertical == 2 ? across - g.getFontMetrics().getDescent() : (across + ascent) / 2;
		g.translate(width / 2, height / 2);
		g.rotate(angle);
		g.drawString(text, -textWidth / 2, (float) (y - across / 2));
	}
}
