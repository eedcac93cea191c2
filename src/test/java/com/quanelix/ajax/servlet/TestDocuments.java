/*
 * Builds test inputs in memory and decodes outputs: solid-colour images, LZW TIFFs with one frame
 * per image, Letter PDFs of text or full-page images, and readers for PDF page counts, PDF text
 * and TIFF frames. Builders return encoded bytes for ViewerServer.put, and readers take response
 * bodies.
 */
package com.quanelix.ajax.servlet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;

/** Documents made in the tests. */
public class TestDocuments {

	/**
	 * In a TYPE_INT_RGB image, any pixel equals color.getRGB() exactly, which is how the tests
	 * compare pixels.
	 */
	public static BufferedImage image(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/** A multi-page LZW TIFF of the images. */
	public static byte[] tiff(BufferedImage... pages) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		// The stream is closed before toByteArray so that its buffered bytes reach out.
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType("LZW");
			// One prepare call, one writeToSequence per image and one end call make the images
			// frames of a single file, in order.
			writer.prepareWriteSequence(null);
			for (BufferedImage page : pages) {
				writer.writeToSequence(new IIOImage(page, null, null), param);
			}
			writer.endWriteSequence();
		}
		writer.dispose();
		return out.toByteArray();
	}

	public static byte[] encode(BufferedImage image, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** A Letter-size PDF with one page per text, written in 12 point Helvetica from (72, 700). */
	public static byte[] pdf(String... pageTexts) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (String text : pageTexts) {
				// Letter is 612 by 792 points, so the baseline at y = 700 lies 92 points from the
				// top, the height other tests use for rectangles and redaction.
				PDPage page = new PDPage(PDRectangle.LETTER);
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					// A standard 14 font needs no embedding; showText throws on characters its
					// encoding lacks.
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
					content.newLineAtOffset(72, 700);
					content.showText(text);
					content.endText();
				}
			}
			return save(doc);
		}
	}

	/** A Letter-size PDF with one page per image, each holding only its image over the whole page. */
	public static byte[] imagePdf(BufferedImage... images) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (BufferedImage image : images) {
				PDPage page = new PDPage(PDRectangle.LETTER);
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					// The image is stretched over the whole page, so page size never depends on
					// image size; the lossless factory keeps pixels exact.
					content.drawImage(LosslessFactory.createFromImage(doc, image), 0, 0, 612, 792);
				}
			}
			return save(doc);
		}
	}

	/**
	 * The caller's try-with-resources closes the document after its bytes are taken.
	 */
	private static byte[] save(PDDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	public static int pdfPages(byte[] pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return doc.getNumberOfPages();
		}
	}

	public static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	/** Every page of a TIFF, decoded. */
	public static List<BufferedImage> tiffPages(byte[] tiff) throws Exception {
		List<BufferedImage> pages = new ArrayList<>();
		javax.imageio.ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
		// getNumImages(true) scans the whole file to count frames, which are then read from index
		// 0 in file order.
		for (int i = 0; i < reader.getNumImages(true); i++) {
			pages.add(reader.read(i));
		}
		return pages;
	}
}
