/*
 * Stand-in for the imaging library's annotation page, which cannot be had here: the objects of one
 * page of an annotation layer, in annotation pixels of a page ann_width by ann_height at ann_dpi.
 *
 * Annotations are stored in the stand-in's own XML format, the same for every writer:
 * <annotations><page number="0" width="850" height="1100" dpi="100">
 *   <rect left="10" top="10" right="100" bottom="50" color="FF0000"/>
 *   <fill left="10" top="60" right="100" bottom="90" color="000000"/>
 *   <text left="10" top="100" right="300" bottom="130" color="0000FF" size="24">Some text</text>
 * </page></annotations>
 * rect is a rectangle outline, fill a filled rectangle (redactions are these), text a text object.
 */
package Snow;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnowAnn implements Serializable {
	public ANN_GRAPHIC_STRUCT ann_fcs;
	public int ann_width;
	public int ann_height;
	public int ann_dpi = 72;
	public int pageNumber;
	/** Fill colour of redactions. */
	public int ann_fred;
	public int ann_fgreen;
	public int ann_fblue;
	public boolean ann_use_exact_points;
	public boolean isFilenet;
	public boolean isDaeja;
	public boolean double_byte;
	public int action;
	public boolean EnableProperties;
	public boolean EnableEditText;
	private int[] cropRect;
	private boolean autoDetect = true;

	public SnowAnn(int width, int height) {
		ann_width = width;
		ann_height = height;
	}

	private static final String[] KINDS = { null, "rect", "fill", "text" };
	private static final Pattern OBJECT = Pattern.compile("<(rect|fill|text)\\b([^>]*?)(/>|>(.*?)</\\1\\s*>)", Pattern.DOTALL);

	private static int attribute(Map<String, String> attributes, String name, int radix) {
		String value = attributes.get(name);
		return value == null ? 0 : Integer.parseInt(value.trim(), radix);
	}

	/**
	 * Reads the objects of one page from the stand-in's format; data after a zero byte is ignored.
	 * A page the data does not hold has no objects.
	 */
	public int SANN_read_ann(DataInputStream in, int page) {
		byte[] data = Images.readAll(in);
		if (data == null) {
			return ErrorCodes.NO_SOURCE;
		}
		String xml = new String(data, StandardCharsets.UTF_8);
		xml = xml.indexOf(0) >= 0 ? xml.substring(0, xml.indexOf(0)) : xml;
		if (!xml.trim().startsWith("<annotations")) {
			return ErrorCodes.UNKNOWN_FORMAT;
		}
		ann_fcs = null;
		pageNumber = page;
		try {
			for (XMLNode node : SnowXMLParser.getXMLTagValue(xml, "page")) {
				Map<String, String> attributes = node.getAtttrbutes();
				if (attribute(attributes, "number", 10) != page) {
					continue;
				}
				ann_width = attribute(attributes, "width", 10);
				ann_height = attribute(attributes, "height", 10);
				ann_dpi = attribute(attributes, "dpi", 10);
				ANN_GRAPHIC_STRUCT last = null;
				Matcher m = OBJECT.matcher(node.getChildXML());
				while (m.find()) {
					Map<String, String> a = SnowXMLParser.getXMLTagValue("<x" + m.group(2) + "/>", "x").get(0).getAtttrbutes();
					ANN_GRAPHIC_STRUCT fcs = new ANN_GRAPHIC_STRUCT();
					fcs.graphic_id = Arrays.asList(KINDS).indexOf(m.group(1));
					fcs.rc = new SANN_RECT(attribute(a, "left", 10), attribute(a, "top", 10), attribute(a, "right", 10), attribute(a, "bottom", 10));
					fcs.color = attribute(a, "color", 16);
					fcs.font_size = attribute(a, "size", 10);
					fcs.text = m.group(4) == null ? null : unescape(m.group(4));
					if (fcs.graphic_id == ANN_GRAPHIC_STRUCT.FILLED_RECTANGLE && ann_fcs == null) {
						setFillColor(fcs.color);
					}
					if (last == null) {
						ann_fcs = fcs;
					} else {
						last.next = fcs;
					}
					last = fcs;
				}
			}
			return 0;
		} catch (RuntimeException e) {
			ann_fcs = null;
			return ErrorCodes.READ_ERROR;
		}
	}

	private void setFillColor(int rgb) {
		ann_fred = (rgb >> 16) & 0xff;
		ann_fgreen = (rgb >> 8) & 0xff;
		ann_fblue = rgb & 0xff;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	public int SANN_count_objects() {
		int count = 0;
		for (ANN_GRAPHIC_STRUCT fcs = ann_fcs; fcs != null; fcs = fcs.next) {
			count++;
		}
		return count;
	}

	public SnowXMLWriter SANN_write_ann_xml_page(SnowXMLWriter writer) throws IOException {
		throw new IOException(ErrorCodes.getErrorMessage(ErrorCodes.UNSUPPORTED));
	}

	public SnowXMLWriter SANN_write_ann_xml_page(SnowXMLWriter writer, String layerName) throws IOException {
		throw new IOException(ErrorCodes.getErrorMessage(ErrorCodes.UNSUPPORTED));
	}

	public SnowXMLWriter SANN_write_ann_xml_document(SnowXMLWriter writer) throws IOException {
		throw new IOException(ErrorCodes.getErrorMessage(ErrorCodes.UNSUPPORTED));
	}

	public int SANN_write_ann_xml(byte[] data, SnowXMLWriter writer) throws IOException {
		throw new IOException(ErrorCodes.getErrorMessage(ErrorCodes.UNSUPPORTED));
	}

	public int SANN_write_ann_pages(byte[] data, int offset, Object unused) {
		return ErrorCodes.UNSUPPORTED;
	}

	public byte[] SANN_write_ann_fnx(Object unused, int[] error) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public int SANN_rotate(int angle) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_flipx() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_flipy() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_set_size(int width, int height) {
		ann_width = width;
		ann_height = height;
		return 0;
	}

	public int SANN_recalc_size(int width, int height) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_recalc_size(int width, int height, int dpi) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_set_croprect(int x, int y, int w, int h) {
		cropRect = new int[] { x, y, w, h };
		return 0;
	}

	public void setAutoDetect(boolean autoDetect) {
		this.autoDetect = autoDetect;
	}

	public int remove_text_objects() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int remove_non_text_objects() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_merge_annotations(Snowbnd target, Object unused) {
		return ErrorCodes.UNSUPPORTED;
	}

	public byte[] SANN_output_pdf(int widthPoints, int heightPoints, int x, int y, int rotation, int[] error) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}
}
