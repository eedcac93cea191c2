/*
 * Stand-in for the imaging library's table of file formats, which cannot be had here. It names the
 * codes the project uses; the raster, PDF, text and SVG ones are read or written by the stand-in,
 * the others are named only.
 */
package Snow;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormatHash {
	public static final int TIFF_UNCOMPRESSED = 0;
	public static final int BMP = 1;
	public static final int GIF = 4;
	public static final int TIFF_G3_FAX = 8;
	public static final int TIFF_LZW = 9;
	public static final int TIFF_G4_FAX = 10;
	public static final int JPEG = 13;
	public static final int TIFF_PACK = 16;
	public static final int ASCII = 38;
	public static final int TIFF_JPEG = 40;
	public static final int PNG = 43;
	public static final int PDF = 59;
	public static final int SVG = 102;

	private static FormatHash instance;
	private final Map<Integer, Format> byCode = new LinkedHashMap<Integer, Format>();

	private FormatHash() {
		add(TIFF_UNCOMPRESSED, "TIFF_UNCOMPRESSED", "tif", true, false);
		add(BMP, "BMP_UNCOMPRESSED", "bmp", false, false);
		add(GIF, "GIF", "gif", false, false);
		add(TIFF_G3_FAX, "TIFF_G3_FAX", "tif", true, false);
		add(TIFF_LZW, "TIFF_LZW", "tif", true, false);
		add(TIFF_G4_FAX, "TIFF_G4_FAX", "tif", true, false);
		add(JPEG, "JPEG", "jpg", false, false);
		add(TIFF_PACK, "TIFF_PACK", "tif", true, false);
		add(24, "IOCA", "ica", false, false);
		add(ASCII, "ASCII", "txt", false, false);
		add(TIFF_JPEG, "TIFF_JPEG", "tif", true, false);
		add(PNG, "PNG", "png", false, false);
		add(49, "MODCA", "afp", false, false);
		add(55, "GRAY16", "dcm", false, false);
		add(57, "PCL_1", "pcl", false, false);
		add(PDF, "PDF", "pdf", false, true);
		add(76, "PCL_2", "pcl", false, false);
		add(82, "HTML", "html", false, true);
		add(84, "XLS", "xls", false, true);
		add(85, "PPT", "ppt", false, true);
		add(86, "DOC", "doc", false, true);
		add(87, "RTF", "rtf", false, true);
		add(90, "DWG", "dwg", false, false);
		add(93, "DOCX", "docx", false, true);
		add(95, "XLSX", "xlsx", false, true);
		add(100, "PPTX", "pptx", false, true);
		add(SVG, "SVG", "svg", false, false);
	}

	private void add(int code, String name, String extension, boolean tiff, boolean vector) {
		byCode.put(code, new Format(code, name, extension, tiff, vector));
	}

	public static synchronized FormatHash getInstance() {
		if (instance == null) {
			instance = new FormatHash();
		}
		return instance;
	}

	/** Null for a code the table does not name. */
	public Format getFormat(int code) {
		return byCode.get(code);
	}

	/** Null for a name the table does not know; case is ignored. */
	public Format getFormat(String name) {
		for (Format format : byCode.values()) {
			if (format.getName().equalsIgnoreCase(name)) {
				return format;
			}
		}
		return null;
	}

	public String getFormatName(int code) {
		Format format = getFormat(code);
		return format == null ? "UNKNOWN(" + code + ")" : format.getName();
	}

	/** The extension with its dot. */
	public String getFormatExtension(int code) {
		Format format = getFormat(code);
		return format == null ? "" : "." + format.getExtension();
	}

	public boolean isVectorFormat(int code) {
		Format format = getFormat(code);
		return format != null && format.isVectorFormat();
	}

	public String[] getKnownExtensions() {
		return byCode.values().stream().map(Format::getExtension).distinct().toArray(String[]::new);
	}
}
