/*
 * Runs a server whose content handler is RecordingContentHandler, then checks through its static
 * sent and event fields what the send and event actions passed in.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Actions that only reach a content handler implementing their interfaces. */
public class ContentHandlerCallsTest extends ViewerTest {

	@BeforeClass
	public static void start() throws Exception {
		// The contentHandlerClass setting chooses the handler class in place of the default.
		server = new ViewerServer(temp.getRoot(), "contentHandlerClass", RecordingContentHandler.class.getName());
	}

	@Test
	public void sendDocumentHandsTheAssembledDocumentToTheHandler() throws Exception {
		server.put("sent.pdf", TestDocuments.pdf("first", "second"));
		JSONObject model = new JSONObject(server.text("action", "getDocumentModel", "documentId", "sent.pdf")).put("pagesModifiedSinceInit", true);
		// Removing the first pageData entry and flagging the model as modified makes the sent
		// document contain the second page alone.
		model.getJSONArray("pageData").remove(0);
		assertEquals(200, server.postModel(model, "action", "sendDocument").statusCode());
		assertEquals("sent.pdf", RecordingContentHandler.sent.getDocumentId());
		String text = TestDocuments.pdfText(RecordingContentHandler.sent.getDocumentContent());
		assertTrue(text, text.contains("second") && !text.contains("first"));
	}

	@Test
	public void anEventReachesTheHandlerWithItsDocumentAndKeys() throws Exception {
		// The event needs no stored document; the extra KEY_EVENT parameter is expected to reach
		// the handler's input unchanged.
		assertEquals(200, server.get("action", "event", "documentId", "viewed.pdf", "KEY_EVENT", "VALUE_EVENT_CLOSE_DOCUMENT").statusCode());
		assertEquals("viewed.pdf", RecordingContentHandler.event.getDocumentId());
		assertEquals("VALUE_EVENT_CLOSE_DOCUMENT", RecordingContentHandler.event.get("KEY_EVENT"));
	}
}
