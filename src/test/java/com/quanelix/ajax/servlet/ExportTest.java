/*
 * Exercises the export action end to end. Each test stores a document in the server's folder,
 * fetches or builds its JSON model, posts it with export options and decodes the returned bytes
 * with TestDocuments to check pixels, page counts or text. Annotation layers reach the export only
 * through the posted model, mostly built by ViewerServer.modelWithLayer.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.http.HttpResponse;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExportTest extends ViewerTest {

	@BeforeClass
	public static void start() throws Exception {
		server = new ViewerServer(temp.getRoot());
	}

	/**
	 * Prepends action=export so callers pass only options; any status but 200 fails the test
	 * before the body is used.
	 */
	private static byte[] export(JSONObject model, Object... options) throws Exception {
		Object[] query = new Object[options.length + 2];
		query[0] = "action";
		query[1] = "export";
		System.arraycopy(options, 0, query, 2, options.length);
		HttpResponse<byte[]> response = server.postModel(model, query);
		assertEquals(200, response.statusCode());
		return response.body();
	}

	/**
	 * The layer's page XML has the image's own 200 by 100 size, so annotation coordinates line up
	 * with the TIFF's pixels.
	 */
	private static JSONObject tiffWithLayer(String documentId, String layerId, String objects) throws Exception {
		server.put(documentId, TestDocuments.tiff(TestDocuments.image(200, 100, Color.WHITE)));
		return server.modelWithLayer(documentId, layerId, ViewerServer.annotationXml(0, 200, 100, objects));
	}

	@Test
	public void aMergedGraphicsLayerIsDrawnIntoTheTiff() throws Exception {
		JSONObject model = tiffWithLayer("marks.tif", "Marks", "<rect left=\"20\" top=\"20\" right=\"120\" bottom=\"80\" color=\"FF0000\"/>");
		BufferedImage page = TestDocuments.tiffPages(export(model, "format", "TIFF_LZW", "mergeGraphics", true)).get(0);
		// x = 20 is on the rectangle's left edge and x = 70 inside it, so red there and white here
		// show an outline, not a fill.
		assertEquals(Color.RED.getRGB(), page.getRGB(20, 50));
		assertEquals(Color.WHITE.getRGB(), page.getRGB(70, 50));
	}

	@Test
	public void aVirtualDocumentOfTheSecondPageCarriesThatPagesAnnotations() throws Exception {
		server.put("pair.tif", TestDocuments.tiff(TestDocuments.image(200, 100, Color.WHITE), TestDocuments.image(200, 100, Color.WHITE)));
		JSONObject model = server.modelWithLayer("pair.tif", "Marks",
				ViewerServer.annotationXml(0, 200, 100, "<rect left=\"20\" top=\"20\" right=\"120\" bottom=\"80\" color=\"FF0000\"/>"),
				ViewerServer.annotationXml(1, 200, 100, "<rect left=\"140\" top=\"20\" right=\"180\" bottom=\"80\" color=\"00FF00\"/>"));
		// The layer is saved first so that the virtual document's model, fetched fresh below, can
		// carry it.
		assertEquals(200, server.postModel(model, "action", "saveAnnotations").statusCode());
		// The [2] suffix selects the second page: the green rectangle drawn on page index 1 is the
		// one that shows in the one-page export.
		JSONObject virtual = new JSONObject(server.text("action", "getDocumentModel", "documentId", "VirtualDocument:pair.tif[2]"));
		BufferedImage page = TestDocuments.tiffPages(export(virtual, "format", "TIFF_LZW", "mergeGraphics", true)).get(0);
		assertEquals(Color.GREEN.getRGB(), page.getRGB(140, 50));
		assertEquals(Color.WHITE.getRGB(), page.getRGB(20, 50));
	}

	@Test
	public void aRedactionBlacksOutItsAreaInTiffAndRemovesTheWordsFromPdf() throws Exception {
		JSONObject model = tiffWithLayer("redact.tif", "vvRedaction1", "<fill left=\"20\" top=\"20\" right=\"80\" bottom=\"60\" color=\"000000\"/>");
		BufferedImage page = TestDocuments.tiffPages(export(model, "format", "TIFF_LZW", "redact", true)).get(0);
		// (50, 40) lies inside the 20..80 by 20..60 fill; (150, 80) lies outside it.
		assertEquals(Color.BLACK.getRGB(), page.getRGB(50, 40));
		assertEquals(Color.WHITE.getRGB(), page.getRGB(150, 80));

		server.put("secret.pdf", TestDocuments.pdf("Secret plan here"));
		JSONObject pdfModel = server.modelWithLayer("secret.pdf", "vvRedaction1",
				ViewerServer.annotationXml(0, "<fill left=\"70\" top=\"78\" right=\"110\" bottom=\"96\" color=\"000000\"/>"));
		assertTrue(TestDocuments.pdfText(export(pdfModel, "format", "PDF")).contains("Secret"));
		assertFalse(TestDocuments.pdfText(export(pdfModel, "format", "PDF", "redact", true)).contains("Secret"));
	}

	@Test
	public void aWatermarkIsOnEveryExportedPage() throws Exception {
		server.put("marked.pdf", TestDocuments.pdf("first", "second"));
		JSONObject model = new JSONObject(server.text("action", "getDocumentModel", "documentId", "marked.pdf"));
		// The percent-encoded text holds page-number and total-page placeholders. The loop expects
		// them filled in per page, for example DRAFT 2 of 2 on the second page.
		model.put("watermarks", new JSONArray().put(new JSONObject().put("text", "DRAFT%20%40%40pageNumber%40%40%20of%20%40%40totalPages%40%40")
				.put("allPages", true)));
		try (PDDocument exported = Loader.loadPDF(export(model, "format", "PDF", "watermarks", true))) {
			assertEquals(2, exported.getNumberOfPages());
			for (int page = 1; page <= 2; page++) {
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(page);
				stripper.setEndPage(page);
				assertTrue(stripper.getText(exported).contains("DRAFT " + page + " of 2"));
			}
		}
	}

	@Test
	public void appendNotesAddsAPageHoldingTheNote() throws Exception {
		server.put("noted.tif", TestDocuments.tiff(TestDocuments.image(200, 100, Color.WHITE)));
		JSONObject model = new JSONObject(server.text("action", "getDocumentModel", "documentId", "noted.tif"));
		model.put("documentNotes", new JSONObject().put("notes", new JSONArray().put(new JSONObject().put("userId", "dave")
				.put("text", "Check%20totals").put("createDate", "Thu 17 Dec 2026 13:15:20 UTC").put("editDate", JSONObject.NULL))));
		// One note adds one page, so the one-page TIFF exports as two pages.
		byte[] exported = export(model, "format", "TIFF_LZW", "appendNotes", true);
		assertEquals(2, TestDocuments.tiffPages(exported).size());
		// the notes page is an image: the server's own OCR reads it back
		server.put("noted-export.tif", exported);
		assertEquals("true", server.text("action", "ocr", "documentId", "noted-export.tif"));
		JSONArray hits = new JSONObject(server.text("action", "search", "documentId", "noted-export.tif", "term", "totals")).getJSONArray("hits");
		assertEquals(1, hits.length());
		// Index 1 is the appended notes page; the TIFF's own page is index 0.
		assertEquals(1, hits.getJSONObject(0).getInt("page"));
	}

	@Test
	public void pagesSelectsTheExportedPages() throws Exception {
		server.put("three.tif", TestDocuments.tiff(TestDocuments.image(20, 20, Color.RED), TestDocuments.image(20, 20, Color.GREEN),
				TestDocuments.image(20, 20, Color.BLUE)));
		JSONObject model = new JSONObject(server.text("action", "getDocumentModel", "documentId", "three.tif"));
		// pages takes a zero-based index: 1 picks the green middle page of red, green and blue.
		List<BufferedImage> pages = TestDocuments.tiffPages(export(model, "format", "TIFF_LZW", "pages", 1));
		assertEquals(1, pages.size());
		assertEquals(Color.GREEN.getRGB(), pages.get(0).getRGB(10, 10));
	}
}
