/*
 * Checks the document model JSON built from files laid out by hand in FileContentHandler's naming,
 * as well as virtual documents assembled from several files. start writes a layer, bookmarks, a
 * note and a watermark for model.pdf straight into annotations/, so the model is tested apart from
 * the save path. The last test parses the served model with DocumentJson and writes it again to
 * compare the two.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanelix.cache.annotation.DocumentJson;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DocumentModelTest extends ViewerTest {

	@BeforeClass
	public static void start() throws Exception {
		server = new ViewerServer(temp.getRoot());
		server.put("model.pdf", TestDocuments.pdf("one", "two"));
		File side = new File(server.documents, "annotations");
		side.mkdirs();
		// Only page 0 has a shape, which the test later reads as annExists true for the first page
		// and false for the second.
		write(side, "model.pdf.Layer1.ann", "<annotations><page number=\"0\" width=\"612\" height=\"792\" dpi=\"72\">"
				+ "<rect left=\"10\" top=\"10\" right=\"100\" bottom=\"50\" color=\"FF0000\"/></page></annotations>");
		write(side, "model.pdf.bookmarks.xml", "<snbd_bookmarks><page pagenumber=\"0\"><bookmark name=\"Intro\"></bookmark></page>"
				+ "<page pagenumber=\"1\"><bookmark name=\"Summary\"></bookmark></page></snbd_bookmarks>");
		// createDate is written as text in this pattern and in UTC; the test checks only the note
		// text.
		SimpleDateFormat noteDate = new SimpleDateFormat("MMM dd, yyyy h:mm:ss aa zZ");
		noteDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		write(side, "model.pdf.notes.xml", "<Notes><Note><userID>alice</userID><createDate>" + noteDate.format(new Date())
				+ "</createDate><noteText>Check%20totals</noteText></Note></Notes>");
		write(side, "model.pdf.watermarks.json", "[{\"text\":\"CONFIDENTIAL\",\"allPages\":true}]");
	}

	private static void write(File folder, String name, String content) throws Exception {
		Files.write(new File(folder, name).toPath(), content.getBytes("UTF-8"));
	}

	@Test
	public void theModelShowsTheLayerBookmarksNoteAndWatermark() throws Exception {
		JSONObject model = new JSONObject(server.text("action", "getDocumentModel", "documentId", "model.pdf"));
		assertEquals("Layer1", model.getJSONObject("layerManager").getJSONArray("layers").getJSONObject(0).getString("annotationId"));
		JSONArray pages = model.getJSONArray("pageData");
		assertEquals(2, pages.length());
		assertTrue(pages.getJSONObject(0).getJSONObject("annotationHash").getJSONObject("Layer1").getBoolean("annExists"));
		assertFalse(pages.getJSONObject(1).getJSONObject("annotationHash").getJSONObject("Layer1").getBoolean("annExists"));
		assertEquals("Intro", model.getJSONObject("bookmarks").getJSONArray("0").getString(0));
		assertEquals("Summary", model.getJSONObject("bookmarks").getJSONArray("1").getString(0));
		// The note text is expected exactly as stored, still percent-encoded.
		assertEquals("Check%20totals", model.getJSONObject("documentNotes").getJSONArray("notes").getJSONObject(0).getString("text"));
		assertEquals("CONFIDENTIAL", model.getJSONArray("watermarks").getJSONObject(0).getString("text"));
	}

	@Test
	public void aVirtualDocumentHasThePagesOfItsPartsInOrder() throws Exception {
		server.put("va.tif", TestDocuments.tiff(TestDocuments.image(10, 10, Color.RED), TestDocuments.image(10, 10, Color.GREEN),
				TestDocuments.image(10, 10, Color.BLUE)));
		server.put("vb.pdf", TestDocuments.pdf("b1", "b2"));
		// va.tif[2-3] gives page indexes 1 and 2 of the three-page TIFF, so ranges count from 1
		// while pageIndex counts from 0; vb.pdf without a range gives all of its pages.
		JSONArray pages = new JSONObject(server.text("action", "getDocumentModel", "documentId", "VirtualDocument:va.tif[2-3],vb.pdf"))
				.getJSONArray("pageData");
		String[] expected = { "va.tif 1", "va.tif 2", "vb.pdf 0", "vb.pdf 1" };
		assertEquals(expected.length, pages.length());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], pages.getJSONObject(i).getString("documentId") + " " + pages.getJSONObject(i).getInt("pageIndex"));
		}
	}

	@Test
	public void virtualDocumentRangesAreClampedAndBadElementsFallBackOrAreSkipped() throws Exception {
		server.put("vc.tif", TestDocuments.tiff(TestDocuments.image(10, 10, Color.RED), TestDocuments.image(10, 10, Color.GREEN)));
		server.put("vd.pdf", TestDocuments.pdf("d1"));
		// Expected: [0-99] on the two-page vc.tif keeps only pages 0 and 1, the missing gone.pdf
		// still gives one page 0, and vd.pdf with the unreadable range [x] gives none.
		JSONArray pages = new JSONObject(server.text("action", "getDocumentModel", "documentId", "VirtualDocument:vc.tif[0-99],gone.pdf,vd.pdf[x]"))
				.getJSONArray("pageData");
		String[] expected = { "vc.tif 0", "vc.tif 1", "gone.pdf 0" };
		assertEquals(expected.length, pages.length());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], pages.getJSONObject(i).getString("documentId") + " " + pages.getJSONObject(i).getInt("pageIndex"));
		}
	}

	@Test
	public void theModelReadByFromJsonIsWrittenAgainTheSame() throws Exception {
		String served = server.text("action", "getDocumentModel", "documentId", "model.pdf");
		JSONObject expected = new JSONObject(served);
		// fromJson does not restore the pages' layer references (ServerReferencePageData.fromJson)
		for (Object page : expected.getJSONArray("pageData")) {
			((JSONObject) page).remove("annotationHash");
		}
		JSONObject written = new JSONObject(DocumentJson.toJson(DocumentJson.fromJson(served)));
		// similar compares structure and values while ignoring key order, so a reordered but equal
		// model passes.
		assertTrue(written.toString(), expected.similar(written));
	}
}
