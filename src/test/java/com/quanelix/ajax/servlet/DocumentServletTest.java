/*
 * Checks single actions against a server over a temporary folder: page counts, the document list,
 * downloads, error codes and the closing of cached documents.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

public class DocumentServletTest extends ViewerTest {

	@BeforeClass
	public static void start() throws Exception {
		server = new ViewerServer(temp.getRoot());
	}

	@Test
	public void getPageCountCountsTiffAndPdfPages() throws Exception {
		server.put("count.tif", TestDocuments.tiff(TestDocuments.image(40, 30, Color.RED), TestDocuments.image(40, 30, Color.GREEN),
				TestDocuments.image(40, 30, Color.BLUE)));
		server.put("count.pdf", TestDocuments.pdf("one", "two"));
		assertEquals("3", server.text("action", "getPageCount", "documentId", "count.tif"));
		assertEquals("2", server.text("action", "getPageCount", "documentId", "count.pdf"));
	}

	@Test
	public void getDocumentListListsTheFolder() throws Exception {
		java.io.File folder = temp.newFolder("listed");
		try (ViewerServer listing = new ViewerServer(folder)) {
			listing.put("a.pdf", TestDocuments.pdf("a"));
			// A .txt file is listed too, since the listing takes every regular file in the folder.
			listing.put("b.txt", "b".getBytes());
			JSONArray list = new JSONArray(listing.text("action", "getDocumentList"));
			assertEquals(2, list.length());
			// Entries come back sorted, so a.pdf is first.
			assertEquals("a.pdf", list.getJSONObject(0).getString("id"));
			assertEquals("b.txt", list.getJSONObject(1).getString("name"));
		}
	}

	@Test
	public void downloadReturnsTheBytes() throws Exception {
		byte[] pdf = TestDocuments.pdf("download");
		server.put("download.pdf", pdf);
		assertArrayEquals(pdf, server.get("action", "download", "documentId", "download.pdf").body());
	}

	@Test
	public void aMissingOrUnreadableDocumentIsAnErrorNotACount() throws Exception {
		assertEquals(500, server.get("action", "getPageCount", "documentId", "missing.pdf").statusCode());
		// A few bytes named .docx that do not form a full document must give an error, not a
		// count.
		server.put("letter.docx", new byte[] { 'P', 'K', 3, 4, 0, 0, 0, 0 });
		assertEquals(500, server.get("action", "getPageCount", "documentId", "letter.docx").statusCode());
		// An unknown action answers 400 rather than 500.
		assertEquals(400, server.get("action", "noSuchAction").statusCode());
	}

	@Test
	public void closeDropsTheCachedCopyOfItsCacheKeyOnce() throws Exception {
		server.put("cached.pdf", TestDocuments.pdf("cached"));
		server.text("action", "getPageCount", "documentId", "cached.pdf");
		// The page count filled the cache, so the first close drops an entry and the second finds
		// none.
		assertEquals("true", server.text("action", "close", "documentId", "cached.pdf"));
		assertEquals("false", server.text("action", "close", "documentId", "cached.pdf"));

		try (ViewerServer perClient = new ViewerServer(temp.newFolder("perClient"), "cacheKeyComponents", "documentId,clientInstanceId")) {
			perClient.put("cached.pdf", TestDocuments.pdf("cached"));
			perClient.text("action", "getPageCount", "documentId", "cached.pdf", "clientInstanceId", "a");
			// With clientInstanceId as part of the cache key, closing for client b misses the copy
			// cached for client a.
			assertEquals("false", perClient.text("action", "close", "documentId", "cached.pdf", "clientInstanceId", "b"));
			assertEquals("true", perClient.text("action", "close", "documentId", "cached.pdf", "clientInstanceId", "a"));
		}
	}
}
