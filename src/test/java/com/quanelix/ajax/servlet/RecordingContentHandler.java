/*
 * Extends the file-based content handler so that documents sent and events notified are captured
 * for tests to read after a request. Each call answers with an empty result.
 */
package com.quanelix.ajax.servlet;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.example.FileContentHandler;
import com.quanelix.contenthandler.interfaces.EventSubscriberInterface;
import com.quanelix.contenthandler.interfaces.SendDocumentInterface;

/** The file content handler that also takes sent documents and events, keeping the last of each. */
public class RecordingContentHandler extends FileContentHandler implements SendDocumentInterface, EventSubscriberInterface {
	/**
	 * Static, so one slot is shared by every instance; volatile, so a write made on a request
	 * thread is seen by the test thread.
	 */
	static volatile ContentHandlerInput sent;
	static volatile ContentHandlerInput event;

	@Override
	public ContentHandlerResult sendDocumentContent(ContentHandlerInput input) {
		sent = input;
		return ContentHandlerResult.VOID;
	}

	@Override
	public ContentHandlerResult eventNotification(ContentHandlerInput input) {
		event = input;
		return ContentHandlerResult.VOID;
	}
}
