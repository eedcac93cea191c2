/*
 * Covers saving through the saveDocument and upload actions. It checks a rotation written into a
 * TIFF page, save-as creating a new document that keeps a posted layer, bookmarks, notes and
 * watermarks surviving a save, an uploaded file being listed, and failure for a model of an absent
 * document. Each test changes the server's own getDocumentModel reply, posts it, and reads the
 * result back with fresh requests.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest extends ViewerTest {

	@BeforeClass
	public static void start() throws Exception {
		server = new ViewerServer(temp.getRoot());
	}

	private static JSONObject model(String documentId) throws Exception {
		return new JSONObject(server.text("action", "getDocumentModel", "documentId", documentId));
	}

	/**
	 * No status check here: an error body simply fails to decode and comes back as a null image.
	 */
	private static BufferedImage page(String documentId, int pageIndex) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(server.get("action", "getPage", "documentId", documentId, "pageIndex", pageIndex).body()));
	}

	@Test
	public void aRotatedPageIsSavedTurned() throws Exception {
		server.put("turn.tif", TestDocuments.tiff(TestDocuments.image(40, 30, Color.RED), TestDocuments.image(40, 30, Color.BLUE)));
		assertEquals(40, page("turn.tif", 0).getWidth());
		// The change is flagged on the model as a whole and on the page itself.
		JSONObject model = model("turn.tif").put("pagesModifiedSinceInit", true);
		model.getJSONArray("pageData").getJSONObject(0).put("rotateAngle", 9000).put("isModified", true);
		assertEquals(200, server.postModel(model, "action", "saveDocument").statusCode());
		BufferedImage turned = page("turn.tif", 0);
		// The 40 by 30 page comes back 30 by 40 with its sides swapped, while page 1 keeps its
		// width of 40.
		assertEquals(30, turned.getWidth());
		assertEquals(40, turned.getHeight());
		assertEquals(Color.RED.getRGB(), turned.getRGB(15, 20));
		assertEquals(40, page("turn.tif", 1).getWidth());
		// Saving must leave no documentModel or tempExport files behind in the temp directory.
		assertEquals(0, ViewerServer.tempFiles().length);
	}

	@Test
	public void saveAsMakesANewDocumentWithTheLayers() throws Exception {
		server.put("original.pdf", TestDocuments.pdf("original"));
		JSONObject model = server.modelWithLayer("original.pdf", "Kept", ViewerServer.annotationXml(0, AnnotationTest.RECT_AND_TEXT));
		model.put("displayName", "copy.pdf");
		JSONObject result = new JSONObject(new String(server.postModel(model, "action", "saveDocument", "saveAs", true, "closeAfter", true).body(),
				StandardCharsets.UTF_8));
		// The new document's id is the posted displayName.
		assertEquals("copy.pdf", result.getString("KEY_DOCUMENT_ID"));
		assertEquals("1", server.text("action", "getPageCount", "documentId", "copy.pdf"));
		assertTrue(new JSONObject(server.text("action", "getAnnotationXml", "documentId", "copy.pdf", "pageIndex", 0)).getString("Kept")
				.contains(">Approved</text>"));
	}

	@Test
	public void bookmarksNotesAndWatermarksPostedAreReadBack() throws Exception {
		server.put("sides.pdf", TestDocuments.pdf("one", "two"));
		JSONObject model = model("sides.pdf").put("bookmarksModifiedSinceInit", true).put("notesModifiedSinceInit", true)
				.put("watermarksModifiedSinceInit", true);
		// Bookmarks are keyed by page as a string, each key holding a list of titles.
		model.put("bookmarks", new JSONObject().put("1", new JSONArray().put("Second")));
		model.put("documentNotes", new JSONObject().put("notes", new JSONArray().put(new JSONObject().put("userId", "carol")
				.put("text", "Needs%20review").put("createDate", "Thu 17 Dec 2026 13:15:20 UTC").put("editDate", JSONObject.NULL))));
		model.put("watermarks", new JSONArray().put(new JSONObject().put("text", "DRAFT").put("allPages", true)));
		assertEquals(200, server.postModel(model, "action", "saveDocument", "closeAfter", true).statusCode());

		JSONObject saved = model("sides.pdf");
		assertEquals("Second", saved.getJSONObject("bookmarks").getJSONArray("1").getString(0));
		JSONObject note = saved.getJSONObject("documentNotes").getJSONArray("notes").getJSONObject(0);
		assertEquals("carol", note.getString("userId"));
		// The note text comes back still percent-encoded, exactly as it was posted.
		assertEquals("Needs%20review", note.getString("text"));
		assertEquals("DRAFT", saved.getJSONArray("watermarks").getJSONObject(0).getString("text"));
	}

	@Test
	public void anUploadIsListedWithItsPages() throws Exception {
		byte[] tiff = TestDocuments.tiff(TestDocuments.image(10, 10, Color.RED), TestDocuments.image(10, 10, Color.GREEN));
		// The multipart body is built by hand: CRLF line ends, a blank line before the file bytes,
		// and a closing boundary that ends in --. ISO-8859-1 keeps every header character to one
		// byte.
		String boundary = "----boundary";
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"scan.tif\"\r\n"
				+ "Content-Type: image/tiff\r\n\r\n";
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(head.getBytes(StandardCharsets.ISO_8859_1));
		body.write(tiff);
		body.write(tail);
		assertEquals(200, server.post(body.toByteArray(), "multipart/form-data; boundary=" + boundary, "action", "upload", "documentId", "uploaded.tif")
				.statusCode());
		// The quotes match the name as a JSON string; it is the documentId parameter, not the
		// part's file name.
		assertTrue(server.text("action", "getDocumentList").contains("\"uploaded.tif\""));
		assertEquals("2", server.text("action", "getPageCount", "documentId", "uploaded.tif"));
	}

	@Test
	public void aModelOfAMissingDocumentIsAnError() throws Exception {
		// A model with just an id and no pages is enough to reach the missing file and get 500.
		JSONObject model = new JSONObject().put("documentId", "missing.pdf").put("pageData", new JSONArray());
		assertEquals(500, server.postModel(model, "action", "saveDocument").statusCode());
	}
}
