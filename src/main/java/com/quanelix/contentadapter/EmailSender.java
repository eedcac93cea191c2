package com.quanelix.contentadapter;

import com.quanelix.clientcontentserver.ContentFile;
import com.quanelix.cache.DocumentRecord;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface EmailSender
{
	public ContentHandlerResult sendEmail(ContentFile fileContent, String documentName, DocumentRecord serverDocumentRecord, DocumentRecord defaultDocumentRecord) throws VirtualViewerAPIException;
}
