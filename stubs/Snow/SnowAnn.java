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

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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

	/** This annotation as a page element, numbered pageNumber. */
	private String pageXml(String layerName) {
		StringBuilder sb = new StringBuilder("<page number=\"" + pageNumber + "\" width=\"" + ann_width + "\" height=\"" + ann_height
				+ "\" dpi=\"" + ann_dpi + "\"" + (layerName == null ? "" : " layer=\"" + escape(layerName) + "\"") + ">");
		for (ANN_GRAPHIC_STRUCT fcs = ann_fcs; fcs != null; fcs = fcs.next) {
			String kind = fcs.graphic_id > 0 && fcs.graphic_id < KINDS.length ? KINDS[fcs.graphic_id] : KINDS[ANN_GRAPHIC_STRUCT.RECTANGLE];
			sb.append("<").append(kind).append(" left=\"").append(fcs.rc.left).append("\" top=\"").append(fcs.rc.top).append("\" right=\"")
					.append(fcs.rc.right).append("\" bottom=\"").append(fcs.rc.bottom).append("\" color=\"")
					.append(String.format("%06X", fcs.color & 0xffffff)).append("\"");
			if (fcs.graphic_id == ANN_GRAPHIC_STRUCT.TEXT) {
				sb.append(" size=\"").append(fcs.font_size).append("\">").append(escape(fcs.text == null ? "" : fcs.text)).append("</text>");
			} else {
				sb.append("/>");
			}
		}
		return sb.append("</page>").toString();
	}

	/** Appends this page to the writer, a new one when null. */
	public SnowXMLWriter SANN_write_ann_xml_page(SnowXMLWriter writer) throws IOException {
		return SANN_write_ann_xml_page(writer, null);
	}

	public SnowXMLWriter SANN_write_ann_xml_page(SnowXMLWriter writer, String layerName) throws IOException {
		return (writer == null ? new SnowXMLWriter() : writer).append(pageXml(layerName));
	}

	/** Wraps the pages written so far into a document. */
	public SnowXMLWriter SANN_write_ann_xml_document(SnowXMLWriter writer) throws IOException {
		return writer.wrap("<annotations>", "</annotations>");
	}

	/** Copies the writer's document into data and returns its length; too small a buffer throws. */
	public int SANN_write_ann_xml(byte[] data, SnowXMLWriter writer) throws IOException {
		byte[] xml = writer.toString().getBytes(StandardCharsets.UTF_8);
		if (xml.length > data.length) {
			throw new ArrayIndexOutOfBoundsException(xml.length);
		}
		System.arraycopy(xml, 0, data, 0, xml.length);
		return xml.length;
	}

	/**
	 * Writes this page into the document already in data from the offset (up to its first zero
	 * byte), replacing a page of the same number, and returns the document's length. Too small a
	 * buffer throws.
	 */
	public int SANN_write_ann_pages(byte[] data, int offset, Object unused) {
		int end = offset;
		while (end < data.length && data[end] != 0) {
			end++;
		}
		String existing = new String(data, offset, end - offset, StandardCharsets.UTF_8);
		StringBuilder pages = new StringBuilder();
		Matcher m = Pattern.compile("<page\\s[^>]*?number=\"(\\d+)\"[^>]*?(/>|>.*?</page>)", Pattern.DOTALL).matcher(existing);
		while (m.find()) {
			if (Integer.parseInt(m.group(1)) != pageNumber) {
				pages.append(m.group());
			}
		}
		byte[] xml = ("<annotations>" + pages + pageXml(null) + "</annotations>").getBytes(StandardCharsets.UTF_8);
		if (offset + xml.length > data.length) {
			throw new ArrayIndexOutOfBoundsException(offset + xml.length);
		}
		System.arraycopy(xml, 0, data, offset, xml.length);
		Arrays.fill(data, offset + xml.length, Math.max(end, offset + xml.length), (byte) 0);
		return offset + xml.length;
	}

	/** This page alone as a document. */
	public byte[] SANN_write_ann_fnx(Object unused, int[] error) {
		error[0] = 0;
		return ("<annotations>" + pageXml(null) + "</annotations>").getBytes(StandardCharsets.UTF_8);
	}

	/** Turns the objects clockwise by quarter turns; the angle is in hundredths of a degree. */
	public int SANN_rotate(int angle) {
		if (angle % 9000 != 0) {
			return ErrorCodes.UNSUPPORTED;
		}
		for (int turn = 0; turn < ((angle / 9000) % 4 + 4) % 4; turn++) {
			for (ANN_GRAPHIC_STRUCT fcs = ann_fcs; fcs != null; fcs = fcs.next) {
				fcs.rc = new SANN_RECT(ann_height - fcs.rc.bottom, fcs.rc.left, ann_height - fcs.rc.top, fcs.rc.right);
			}
			int w = ann_width;
			ann_width = ann_height;
			ann_height = w;
		}
		return 0;
	}

	/** Mirrors the objects left to right. */
	public int SANN_flipx() {
		for (ANN_GRAPHIC_STRUCT fcs = ann_fcs; fcs != null; fcs = fcs.next) {
			fcs.rc = new SANN_RECT(ann_width - fcs.rc.right, fcs.rc.top, ann_width - fcs.rc.left, fcs.rc.bottom);
		}
		return 0;
	}

	/** Mirrors the objects top to bottom. */
	public int SANN_flipy() {
		for (ANN_GRAPHIC_STRUCT fcs = ann_fcs; fcs != null; fcs = fcs.next) {
			fcs.rc = new SANN_RECT(fcs.rc.left, ann_height - fcs.rc.bottom, fcs.rc.right, ann_height - fcs.rc.top);
		}
		return 0;
	}

	public int SANN_set_size(int width, int height) {
		ann_width = width;
		ann_height = height;
		return 0;
	}

	/** Scales the objects from the current size to the new one; without a size it is only set. */
	public int SANN_recalc_size(int width, int height) {
		if (ann_width > 0 && ann_height > 0) {
			double sx = (double) width / ann_width;
			double sy = (double) height / ann_height;
			for (ANN_GRAPHIC_STRUCT fcs = ann_fcs; fcs != null; fcs = fcs.next) {
				fcs.rc = new SANN_RECT((int) Math.round(fcs.rc.left * sx), (int) Math.round(fcs.rc.top * sy), (int) Math.round(fcs.rc.right * sx),
						(int) Math.round(fcs.rc.bottom * sy));
				fcs.font_size = (int) Math.round(fcs.font_size * sy);
			}
		}
		return SANN_set_size(width, height);
	}

	/** As above, and the annotation takes the dpi. */
	public int SANN_recalc_size(int width, int height, int dpi) {
		ann_dpi = dpi;
		return SANN_recalc_size(width, height);
	}

	public int SANN_set_croprect(int x, int y, int w, int h) {
		cropRect = new int[] { x, y, w, h };
		return 0;
	}

	public void setAutoDetect(boolean autoDetect) {
		this.autoDetect = autoDetect;
	}

	/** Keeps only the objects whose being text is as given. */
	private int keep(boolean text) {
		ANN_GRAPHIC_STRUCT head = null;
		ANN_GRAPHIC_STRUCT last = null;
		for (ANN_GRAPHIC_STRUCT fcs = ann_fcs; fcs != null; fcs = fcs.next) {
			if ((fcs.graphic_id == ANN_GRAPHIC_STRUCT.TEXT) == text) {
				if (last == null) {
					head = fcs;
				} else {
					last.next = fcs;
				}
				last = fcs;
			}
		}
		if (last != null) {
			last.next = null;
		}
		ann_fcs = head;
		return 0;
	}

	public int remove_text_objects() {
		return keep(false);
	}

	public int remove_non_text_objects() {
		return keep(true);
	}

	/**
	 * Burns the objects into the target's bitmap, scaled from the annotation's size to the bitmap's
	 * and moved by the crop rectangle's origin.
	 */
	public int SANN_merge_annotations(Snowbnd target, Object unused) {
		BufferedImage image = target.bitmap();
		if (image == null) {
			return ErrorCodes.NO_IMAGE;
		}
		double sx = ann_width > 0 ? (double) image.getWidth() / ann_width : 1;
		double sy = ann_height > 0 ? (double) image.getHeight() / ann_height : 1;
		Graphics2D g = image.createGraphics();
		g.scale(sx, sy);
		if (cropRect != null) {
			g.translate(-cropRect[0], -cropRect[1]);
		}
		draw(g);
		g.dispose();
		return 0;
	}

	/** Draws the objects in annotation pixels. */
	void draw(Graphics2D g) {
		for (ANN_GRAPHIC_STRUCT fcs = ann_fcs; fcs != null; fcs = fcs.next) {
			g.setColor(new Color(fcs.color & 0xffffff));
			int w = fcs.rc.right - fcs.rc.left;
			int h = fcs.rc.bottom - fcs.rc.top;
			if (fcs.graphic_id == ANN_GRAPHIC_STRUCT.FILLED_RECTANGLE) {
				g.fillRect(fcs.rc.left, fcs.rc.top, w, h);
			} else if (fcs.graphic_id == ANN_GRAPHIC_STRUCT.TEXT) {
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(1, fcs.font_size)));
				g.drawString(fcs.text == null ? "" : fcs.text, fcs.rc.left, fcs.rc.top + g.getFontMetrics().getAscent());
			} else {
				g.setStroke(new BasicStroke(Math.max(1, ann_dpi / 72f)));
				g.drawRect(fcs.rc.left, fcs.rc.top, w, h);
			}
		}
	}

	/**
	 * A one-page PDF of the given size in points showing the objects, for Exporter.addContent; the
	 * exporter turns it with the page it is drawn on.
	 */
	public byte[] SANN_output_pdf(int widthPoints, int heightPoints, int x, int y, int rotation, int[] error) {
		try {
			error[0] = 0;
			return PdfFiles.annotationPage(this, widthPoints, heightPoints);
		} catch (IOException | RuntimeException e) {
			error[0] = ErrorCodes.WRITE_ERROR;
			return null;
		}
	}
}
