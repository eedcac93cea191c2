/*
 * Tests the search and getPageText actions on a three-page text PDF shared by the class, then OCR
 * on a scanned TIFF. The pages hold Harbor once, no match at all, and harbors plus Harbor, which
 * gives the expected counts. A plain search ignores case and matches inside words; caseSensitive,
 * wholeWord and startPage narrow it.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextSearchTest extends ViewerTest {

	@BeforeClass
	public static void start() throws Exception {
		server = new ViewerServer(temp.getRoot());
		server.put("terms.pdf", TestDocuments.pdf("Budget for the Harbor project", "Nothing to see", "harbors and the Harbor office"));
	}

	/**
	 * Prepends action=search and returns the hits array; any status but 200 fails inside
	 * ViewerServer.text.
	 */
	private static JSONArray hits(ViewerServer on, Object... parameters) throws Exception {
		Object[] query = new Object[parameters.length + 2];
		query[0] = "action";
		query[1] = "search";
		System.arraycopy(parameters, 0, query, 2, parameters.length);
		return new JSONObject(on.text(query)).getJSONArray("hits");
	}

	@Test
	public void aTermIsFoundOnItsPagesWithRectanglesInsideThePage() throws Exception {
		JSONArray hits = hits(server, "documentId", "terms.pdf", "term", "harbor");
		// One hit on page 0 and two on page 2, harbors and Harbor, in page order.
		assertEquals(3, hits.length());
		assertEquals(0, hits.getJSONObject(0).getInt("page"));
		assertEquals(2, hits.getJSONObject(1).getInt("page"));
		assertEquals(2, hits.getJSONObject(2).getInt("page"));
		for (Object hit : hits) {
			JSONObject rect = ((JSONObject) hit).getJSONArray("rects").getJSONObject(0);
			// the page at the default 300 dpi is 2550 by 3300 pixels; the text runs along y = 92 points
			assertTrue(rect.toString(), rect.getInt("left") >= 0 && rect.getInt("right") <= 2550 && rect.getInt("left") < rect.getInt("right"));
			// 92 points at 300 dpi is 92 × 300 / 72 ≈ 383 pixels, the baseline, so each rectangle
			// must overlap the band just above it from 370 to 383.
			assertTrue(rect.toString(), rect.getInt("top") < 383 && rect.getInt("bottom") > 370);
		}
	}

	@Test
	public void caseSensitiveAndWholeWordSearchesExcludeOtherForms() throws Exception {
		// Only the two capitalised Harbor matches remain; harbors is lowercase.
		assertEquals(2, hits(server, "documentId", "terms.pdf", "term", "Harbor", "caseSensitive", "true").length());
		JSONArray whole = hits(server, "documentId", "terms.pdf", "term", "harbor", "wholeWord", "true");
		// wholeWord drops harbors, leaving Harbor on page 0 and page 2.
		assertEquals(2, whole.length());
		assertEquals(0, whole.getJSONObject(0).getInt("page"));
		// startPage 1 skips page 0, leaving only page 2's Harbor.
		assertEquals(1, hits(server, "documentId", "terms.pdf", "term", "Harbor", "caseSensitive", "true", "startPage", 1).length());
	}

	@Test
	public void getPageTextListsTheWordsInReadingOrder() throws Exception {
		JSONArray words = new JSONArray(server.text("action", "getPageText", "documentId", "terms.pdf", "pageIndex", 0));
		String[] expected = { "Budget", "for", "the", "Harbor", "project" };
		assertEquals(expected.length, words.length());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], words.getJSONObject(i).getString("text"));
			if (i > 0) {
				// Each word must start right of the previous word's end, so words neither overlap
				// nor go out of order.
				assertTrue(words.getJSONObject(i).getInt("left") > words.getJSONObject(i - 1).getInt("right"));
			}
		}
	}

	/**
	 * A white 900 by 300 TIFF with black 48 point text drawn as pixels, so it holds no text until
	 * OCR reads it.
	 */
	private static byte[] scannedPage() throws Exception {
		BufferedImage page = TestDocuments.image(900, 300, Color.WHITE);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
		g.drawString("INVOICE number 4711", 40, 150);
		g.dispose();
		return TestDocuments.tiff(page);
	}

	@Test
	public void aScannedPageIsFoundAfterOcrUnlessOcrIsOff() throws Exception {
		server.put("scan.tif", scannedPage());
		assertEquals(0, hits(server, "documentId", "scan.tif", "term", "invoice").length());
		assertEquals("true", server.text("action", "ocr", "documentId", "scan.tif"));
		assertEquals(1, hits(server, "documentId", "scan.tif", "term", "invoice").length());

		// enableOcr is an init-param, so the off case needs its own server and folder.
		try (ViewerServer noOcr = new ViewerServer(temp.newFolder("noOcr"), "enableOcr", "false")) {
			noOcr.put("scan-off.tif", scannedPage());
			assertEquals("false", noOcr.text("action", "ocr", "documentId", "scan-off.tif"));
			assertEquals(0, hits(noOcr, "documentId", "scan-off.tif", "term", "invoice").length());
		}
	}
}
