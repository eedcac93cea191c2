/*
 * Stand-in for the imaging library's PDF exporter, which cannot be had here: it draws annotation
 * pages from SnowAnn.SANN_output_pdf onto a page of a PDF with Apache PDFBox.
 */
package com.quanelix.pdf;

import Snow.ErrorCodes;
import Snow.ExportInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;

public class Exporter implements ExportInterface {
	private PDDocument document;
	private PDPage page;
	private ByteArrayOutputStream out;
	private final List<PDDocument> contents = new ArrayList<PDDocument>();

	/** Opens the page, 1-based, of the PDF. */
	@Override
	public int open(DataInputStream pdf, int pageNumber, ByteArrayOutputStream out) throws IOException {
		document = Loader.loadPDF(pdf.readAllBytes());
		if (pageNumber < 1 || pageNumber > document.getNumberOfPages()) {
			document.close();
			return ErrorCodes.PAGE_NOT_FOUND;
		}
		page = document.getPage(pageNumber - 1);
		this.out = out;
		return 0;
	}

	/** Draws the annotation page over the open page, turned with the page's own rotation. */
	@Override
	public void addContent(byte[] content) throws IOException {
		if (content == null) {
			return;
		}
		PDDocument annotations = Loader.loadPDF(content);
		contents.add(annotations);
		PDRectangle box = page.getCropBox();
		float w = box.getWidth();
		float h = box.getHeight();
		Matrix turn;
		switch (page.getRotation()) {
		case 90:
			turn = new Matrix(0, 1, -1, 0, w, 0);
			break;
		case 180:
			turn = new Matrix(-1, 0, 0, -1, w, h);
			break;
		case 270:
			turn = new Matrix(0, -1, 1, 0, 0, h);
			break;
		default:
			turn = new Matrix();
		}
		try (PDPageContentStream stream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
			stream.transform(Matrix.getTranslateInstance(box.getLowerLeftX(), box.getLowerLeftY()));
			stream.transform(turn);
			stream.drawForm(new LayerUtility(document).importPageAsForm(annotations, 0));
		}
	}

	@Override
	public void close() throws IOException {
		try {
			document.save(out);
		} finally {
			document.close();
			for (PDDocument annotations : contents) {
				annotations.close();
			}
		}
	}
}
