/*
 * Part of the imaging library stand-in (see Snowbnd): PDF documents, read, rendered and written
 * with Apache PDFBox.
 */
package Snow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

final class PdfFiles {

	private PdfFiles() {
	}

	static PDDocument load(byte[] data) throws IOException {
		return Loader.loadPDF(data);
	}

	static int pageCount(byte[] data) {
		try (PDDocument doc = load(data)) {
			return doc.getNumberOfPages();
		} catch (IOException e) {
			return ErrorCodes.READ_ERROR;
		}
	}

	/** The page's shown width and height in points, after its /Rotate. */
	static double[] pageSize(PDPage page) {
		PDRectangle box = page.getCropBox();
		boolean turned = page.getRotation() % 180 != 0;
		return new double[] { turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight() };
	}

	/** Width and height in pixels at the dpi, or null for a page that does not exist. */
	static int[] pixelSize(byte[] data, int page, int dpi) throws IOException {
		try (PDDocument doc = load(data)) {
			if (page < 0 || page >= doc.getNumberOfPages()) {
				return null;
			}
			double[] size = pageSize(doc.getPage(page));
			return new int[] { (int) Math.floor(size[0] * dpi / 72 + 1e-3), (int) Math.floor(size[1] * dpi / 72 + 1e-3) };
		}
	}

	static byte[] save(PDDocument doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	/** Renders a page at the dpi; 1 bit per pixel gives a bilevel image, 8 gray, more colour. */
	static BufferedImage render(byte[] data, int page, int dpi, int bitsPerPixel) throws IOException {
		try (PDDocument doc = load(data)) {
			if (page < 0 || page >= doc.getNumberOfPages()) {
				return null;
			}
			ImageType type = bitsPerPixel == 1 ? ImageType.BINARY : bitsPerPixel == 8 ? ImageType.GRAY : ImageType.RGB;
			// PDFBox rounds the size down; the small addition keeps exact sizes such as 612 pt at 100 dpi whole
			return new PDFRenderer(doc).renderImage(page, dpi / 72f + 1e-5f, type);
		}
	}

	/** A PDF of the given 0-based pages, in that order. */
	static byte[] extract(byte[] data, List<Integer> pages) throws IOException {
		try (PDDocument source = load(data); PDDocument out = new PDDocument()) {
			for (int page : pages) {
				if (page < 0 || page >= source.getNumberOfPages()) {
					return null;
				}
				out.importPage(source.getPage(page));
			}
			return save(out);
		}
	}

	/** Appends every page of the PDF to the file, which may not exist yet or be empty. */
	static void append(File file, byte[] data) throws IOException {
		try (PDDocument target = file.length() > 0 ? load(Files.readAllBytes(file.toPath())) : new PDDocument(); PDDocument source = load(data)) {
			for (PDPage page : source.getPages()) {
				target.importPage(page);
			}
			target.save(file);
		}
	}

	static int rotation(byte[] data, int page) throws IOException {
		try (PDDocument doc = load(data)) {
			return doc.getPage(page).getRotation();
		}
	}

	/** Turns the page clockwise by the angle in degrees. */
	static byte[] rotate(byte[] data, int angle, int page) throws IOException {
		try (PDDocument doc = load(data)) {
			PDPage p = doc.getPage(page);
			p.setRotation(((p.getRotation() + angle) % 360 + 360) % 360);
			return save(doc);
		}
	}

	/** A page the size of the image at the given points, showing only the image. */
	static byte[] imagePage(BufferedImage image, float widthPoints, float heightPoints) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(widthPoints, heightPoints));
			doc.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				content.drawImage(LosslessFactory.createFromImage(doc, image), 0, 0, widthPoints, heightPoints);
			}
			return save(doc);
		}
	}

	static boolean hasImage(byte[] data, int page) throws IOException {
		try (PDDocument doc = load(data)) {
			return hasImage(doc.getPage(page).getResources());
		}
	}

	private static boolean hasImage(PDResources resources) throws IOException {
		if (resources != null) {
			for (COSName name : resources.getXObjectNames()) {
				if (resources.getXObject(name) instanceof PDImageXObject) {
					return true;
				}
			}
		}
		return false;
	}

	/** True for a page without text that shows an image. */
	static boolean pageIsImage(byte[] data, int page) throws IOException {
		try (PDDocument doc = load(data)) {
			return runs(doc, page).isEmpty() && hasImage(doc.getPage(page).getResources());
		}
	}

	/** A word on a page: its left, baseline (from the top), width and height in points, and its text. */
	static final class Run {
		final float x;
		final float y;
		final float width;
		final float height;
		final String text;

		Run(float x, float y, float width, float height, String text) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.text = text;
		}
	}

	/** The words of a page in reading order. */
	static List<Run> runs(PDDocument doc, int page) throws IOException {
		List<Run> runs = new ArrayList<Run>();
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String text, List<TextPosition> positions) {
				StringBuilder word = new StringBuilder();
				float left = 0;
				float right = 0;
				float baseline = 0;
				float height = 0;
				for (int i = 0; i <= positions.size(); i++) {
					TextPosition p = i < positions.size() ? positions.get(i) : null;
					if (p == null || p.getUnicode().trim().isEmpty()) {
						if (word.length() > 0) {
							runs.add(new Run(left, baseline, right - left, height, word.toString()));
							word.setLength(0);
						}
						continue;
					}
					if (word.length() == 0) {
						left = p.getXDirAdj();
						baseline = p.getYDirAdj();
						height = 0;
					}
					word.append(p.getUnicode());
					right = p.getXDirAdj() + p.getWidthDirAdj();
					height = Math.max(height, p.getFontSizeInPt() > 0 ? p.getFontSizeInPt() : p.getHeightDir());
				}
			}
		};
		stripper.setSortByPosition(true);
		stripper.setStartPage(page + 1);
		stripper.setEndPage(page + 1);
		stripper.getText(doc);
		return runs;
	}

	/**
	 * Draws a page with Batik's SVG generator, in points, and lays its words over it as transparent
	 * text so that the SVG holds the page's text.
	 */
	static byte[] svg(byte[] data, int page) throws IOException {
		try (PDDocument doc = load(data)) {
			if (page < 0 || page >= doc.getNumberOfPages()) {
				return null;
			}
			double[] size = pageSize(doc.getPage(page));
			SVGGraphics2D g = new SVGGraphics2D(GenericDOMImplementation.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", "svg", null));
			new PDFRenderer(doc).renderPageToGraphics(page, g, 1f);
			g.setColor(new Color(0, 0, 0, 0));
			for (Run run : runs(doc, page)) {
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(run.height));
				g.drawString(run.text, run.x, run.y);
			}
			g.setSVGCanvasSize(new Dimension((int) Math.ceil(size[0]), (int) Math.ceil(size[1])));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
				g.stream(writer, true);
			}
			return out.toByteArray();
		}
	}

	private static final PDType1Font HELVETICA = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

	/** The text with the characters Helvetica cannot show replaced by '?'. */
	private static String showable(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			try {
				HELVETICA.encode(text.substring(i, i + 1));
				sb.append(text.charAt(i));
			} catch (IOException | IllegalArgumentException e) {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	/** A one-page PDF of a page description: its images, filled rectangles and words, in Helvetica. */
	static byte[] fromDescription(TextPages.Description d) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			float height = (float) d.height;
			PDPage page = new PDPage(new PDRectangle((float) d.width, height));
			doc.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				for (TextPages.Picture picture : d.pictures) {
					content.drawImage(LosslessFactory.createFromImage(doc, picture.image), picture.x, height - picture.y - picture.height, picture.width,
							picture.height);
				}
				for (float[] rect : d.rects) {
					content.setNonStrokingColor(new Color((int) rect[4]));
					content.addRect(rect[0], height - rect[1] - rect[3], rect[2], rect[3]);
					content.fill();
				}
				content.setNonStrokingColor(Color.BLACK);
				for (Run run : d.runs) {
					content.beginText();
					content.setFont(HELVETICA, run.height);
					content.newLineAtOffset(run.x, height - run.y);
					content.showText(showable(run.text));
					content.endText();
				}
			}
			return save(doc);
		}
	}

	/**
	 * A page of the size in points showing the annotation's objects, scaled from the annotation's
	 * size to the page's.
	 */
	static byte[] annotationPage(SnowAnn ann, float width, float height) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(width, height));
			doc.addPage(page);
			float scale = ann.ann_width > 0 ? width / ann.ann_width : 72f / Math.max(1, ann.ann_dpi);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				for (ANN_GRAPHIC_STRUCT fcs = ann.ann_fcs; fcs != null; fcs = fcs.next) {
					Color color = new Color(fcs.color & 0xffffff);
					float left = fcs.rc.left * scale;
					float top = fcs.rc.top * scale;
					if (fcs.graphic_id == ANN_GRAPHIC_STRUCT.TEXT) {
						float size = Math.max(1, fcs.font_size * scale);
						content.beginText();
						content.setNonStrokingColor(color);
						content.setFont(HELVETICA, size);
						content.newLineAtOffset(left, height - top - HELVETICA.getFontDescriptor().getAscent() / 1000 * size);
						content.showText(showable(fcs.text == null ? "" : fcs.text));
						content.endText();
					} else {
						content.addRect(left, height - fcs.rc.bottom * scale, (fcs.rc.right - fcs.rc.left) * scale, (fcs.rc.bottom - fcs.rc.top) * scale);
						if (fcs.graphic_id == ANN_GRAPHIC_STRUCT.FILLED_RECTANGLE) {
							content.setNonStrokingColor(color);
							content.fill();
						} else {
							content.setStrokingColor(color);
							content.stroke();
						}
					}
				}
			}
			return save(doc);
		}
	}

	/** Draws the text on every page, as Snowbnd.IMG_add_watermark places it, in Helvetica. */
	static byte[] watermark(byte[] data, String text, int pointSize, int vertical, int direction, Color ink) throws IOException {
		try (PDDocument doc = load(data)) {
			String shown = showable(text);
			float size = Math.max(1, pointSize);
			float textWidth = HELVETICA.getStringWidth(shown) / 1000 * size;
			float ascent = HELVETICA.getFontDescriptor().getAscent() / 1000 * size;
			float descent = -HELVETICA.getFontDescriptor().getDescent() / 1000 * size;
			for (PDPage page : doc.getPages()) {
				PDRectangle box = page.getCropBox();
				float width = box.getWidth();
				float height = box.getHeight();
				double angle = direction == 1 ? Math.PI / 2 : direction == 2 ? Math.atan2(height, width) : 0;
				float across = direction == 1 ? width : height;
				float y = vertical == 0 ? ascent : vertical == 2 ? across - descent : (across + ascent) / 2;
				try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
					PDExtendedGraphicsState state = new PDExtendedGraphicsState();
					state.setNonStrokingAlphaConstant(ink.getAlpha() / 255f);
					content.setGraphicsStateParameters(state);
					content.setNonStrokingColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue()));
					Matrix matrix = Matrix.getTranslateInstance(box.getLowerLeftX() + width / 2, box.getLowerLeftY() + height / 2);
					matrix.rotate(angle);
					matrix.translate(-textWidth / 2, across / 2 - y);
					content.beginText();
					content.setFont(HELVETICA, size);
					content.setTextMatrix(matrix);
					content.showText(shown);
					content.endText();
				}
			}
			return save(doc);
		}
	}
}
