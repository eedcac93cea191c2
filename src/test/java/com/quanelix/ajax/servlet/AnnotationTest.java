/*
 * Drives annotation-layer actions through a viewer server over a temporary folder and checks both
 * the JSON answers and the files under annotations/. Each test uses its own document id, so tests
 * sharing the server do not see each other's layers. The split-by-page test starts a second server
 * with its own folder and setting.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnnotationTest extends ViewerTest {

	/**
	 * A rectangle and a text shape; tests recognise this layer after a round trip by its rect
	 * coordinates and the "Approved" text.
	 */
	static final String RECT_AND_TEXT = "<rect left=\"72\" top=\"72\" right=\"300\" bottom=\"144\" color=\"FF0000\"/>"
			+ "<text left=\"72\" top=\"200\" right=\"400\" bottom=\"240\" color=\"0000FF\" size=\"24\">Approved</text>";

	@BeforeClass
	public static void start() throws Exception {
		// One server serves all tests of the class, over the root of the temporary folder.
		server = new ViewerServer(temp.getRoot());
	}

	private static void save(ViewerServer on, String documentId, String layerId) throws Exception {
		on.put(documentId, TestDocuments.pdf("first", "second"));
		// Layer XML is given for the first page only, with null for the second.
		JSONObject model = on.modelWithLayer(documentId, layerId, ViewerServer.annotationXml(0, RECT_AND_TEXT), null);
		assertEquals(200, on.postModel(model, "action", "saveAnnotations").statusCode());
	}

	private static JSONObject layers(ViewerServer on, String documentId) throws Exception {
		// The answer is a JSON object keyed by layer name, with each value holding that layer's
		// XML for page 0.
		return new JSONObject(on.text("action", "getAnnotationXml", "documentId", documentId, "pageIndex", 0));
	}

	@Test
	public void aSavedLayerComesBackInTheXmlAndTheNextModel() throws Exception {
		save(server, "saved.pdf", "Review");
		String xml = layers(server, "saved.pdf").getString("Review");
		assertTrue(xml, xml.contains("<rect left=\"72\" top=\"72\" right=\"300\" bottom=\"144\"") && xml.contains(">Approved</text>"));
		JSONObject model = new JSONObject(server.text("action", "getDocumentModel", "documentId", "saved.pdf"));
		assertEquals("Review", model.getJSONObject("layerManager").getJSONArray("layers").getJSONObject(0).getString("annotationId"));
		JSONArray pages = model.getJSONArray("pageData");
		// Only the first page received shapes, so only its entry reports an existing annotation.
		assertTrue(pages.getJSONObject(0).getJSONObject("annotationHash").getJSONObject("Review").getBoolean("annExists"));
		assertFalse(pages.getJSONObject(1).getJSONObject("annotationHash").getJSONObject("Review").getBoolean("annExists"));
	}

	@Test
	public void aDeletedLayerIsGone() throws Exception {
		save(server, "deleted.pdf", "Gone");
		assertEquals(200, server.get("action", "deleteLayer", "documentId", "deleted.pdf", "layerId", "Gone").statusCode());
		assertEquals(0, layers(server, "deleted.pdf").length());
		// Any file left under annotations/ for this document, whether layer or properties, would
		// fail the count.
		assertEquals(0, new File(server.documents, "annotations").list((dir, name) -> name.startsWith("deleted.pdf.")).length);
	}

	@Test
	public void aRenamedLayerAnswersUnderItsNewIdOnly() throws Exception {
		save(server, "renamed.pdf", "Old");
		assertEquals(200, server.get("action", "renameLayer", "documentId", "renamed.pdf", "layerId", "Old", "newLayerId", "New").statusCode());
		JSONObject layers = layers(server, "renamed.pdf");
		// Exactly one layer means the old name no longer answers.
		assertEquals(1, layers.length());
		assertTrue(layers.getString("New").contains(">Approved</text>"));
	}

	private static JSONArray harborHits() throws Exception {
		return new JSONObject(server.text("action", "search", "documentId", "harbor.pdf", "term", "Harbor")).getJSONArray("hits");
	}

	@Test
	public void aRedactionLayerKeepsItsFlagAndLevelAndHidesTheHitItCovers() throws Exception {
		server.put("harbor.pdf", TestDocuments.pdf("Harbor and Harbor"));
		JSONArray hits = harborHits();
		assertEquals(2, hits.length());
		// The first hit's rectangle becomes a black fill that covers it, while the second hit
		// serves as the control for what remains.
		JSONObject covered = hits.getJSONObject(0).getJSONArray("rects").getJSONObject(0);
		JSONObject beside = hits.getJSONObject(1).getJSONArray("rects").getJSONObject(0);
		String fill = "<fill left=\"" + covered.getInt("left") + "\" top=\"" + covered.getInt("top") + "\" right=\"" + covered.getInt("right")
				+ "\" bottom=\"" + covered.getInt("bottom") + "\" color=\"000000\"/>";
		JSONObject model = server.modelWithLayer("harbor.pdf", "Blackout", ViewerServer.annotationXml(0, 2550, 3300, fill));
		// The flags are set on the model's layer before posting, so the save must carry them
		// through to the next model.
		model.getJSONObject("layerManager").getJSONArray("layers").getJSONObject(0).put("isRedaction", true).put("permissionLevel", 20);
		assertEquals(200, server.postModel(model, "action", "saveAnnotations").statusCode());

		JSONObject layer = new JSONObject(server.text("action", "getDocumentModel", "documentId", "harbor.pdf")).getJSONObject("layerManager")
				.getJSONArray("layers").getJSONObject(0);
		assertTrue(layer.getBoolean("isRedaction"));
		assertEquals(20, layer.getInt("permissionLevel"));
		hits = harborHits();
		assertEquals(1, hits.length());
		// The remaining hit is the uncovered one, with its rectangle unchanged.
		assertEquals(beside.toString(), hits.getJSONObject(0).getJSONArray("rects").getJSONObject(0).toString());
	}

	@Test
	public void splitByPageSavesOneFilePerPage() throws Exception {
		// A second server with its own folder turns on splitting; try-with-resources closes it
		// when the test ends.
		try (ViewerServer split = new ViewerServer(temp.newFolder("split"), "splitAnnotationLayersByPage", "true")) {
			save(split, "split.pdf", "Split");
			// Both page files are expected even though shapes were given only for page 0.
			assertTrue(new File(split.documents, "annotations/split.pdf.Split-page0.ann").isFile());
			assertTrue(new File(split.documents, "annotations/split.pdf.Split-page1.ann").isFile());
			assertTrue(layers(split, "split.pdf").getString("Split").contains(">Approved</text>"));

			// saving the second page alone keeps its annotation as the first page's
			split.put("part.pdf", TestDocuments.pdf("first", "second"));
			JSONObject model = split.modelWithLayer("part.pdf", "Part", null, ViewerServer.annotationXml(1, RECT_AND_TEXT));
			// The pages parameter together with pagesModifiedSinceInit makes the save keep the
			// second page alone, as the page count of 1 confirms.
			assertEquals(200, split.postModel(model.put("pagesModifiedSinceInit", true), "action", "saveDocument", "pages", "1").statusCode());
			assertEquals("1", split.text("action", "getPageCount", "documentId", "part.pdf"));
			assertTrue(layers(split, "part.pdf").getString("Part").contains(">Approved</text>"));
		}
	}
}
