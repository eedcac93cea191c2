/*
 * Contract for emailing a document file under a given name using server and client EmailSettings;
 * DefaultEmailSender lets client values override the server's.
 */
package com.quanelix.contentadapter;

import com.quanelix.clientcontentserver.ContentFile;
import com.quanelix.cache.EmailSettings;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

public interface EmailSender
{
	public ContentHandlerResult sendEmail(ContentFile fileContent, String documentName, EmailSettings serverSettings, EmailSettings clientSettings) throws VirtualViewerAPIException;
}
