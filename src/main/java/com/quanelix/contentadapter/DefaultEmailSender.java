package com.quanelix.contentadapter;

import com.quanelix.clientcontentserver.ContentFile;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.cache.DocumentRecord;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

import org.slf4j.Logger;

public class DefaultEmailSender implements EmailSender
{
	private static final Logger	logger	= SnowLoggerFactory.getLogger(DefaultEmailSender.class);
	
	@Override
	public ContentHandlerResult sendEmail(ContentFile fileContent,
		String				documentName,
		DocumentRecord		serverDocumentRecord,
		DocumentRecord		defaultDocumentRecord)
			throws VirtualViewerAPIException
	{
		String			documentServerName			= null;
		int				documentServerPort			= -1;
		String			documentFromAddress			= null;
		String			documentToAddress			= null;
		String			documentCcAddress			= null;
		String			documentBccAddress			= null;
		String			documentSubject				= null;
		String			documentBodyText			= null;
		
		//  Each setting is taken from the client's record when set there, otherwise from the server's record.
		if (defaultDocumentRecord.getDocumentId() != null)
		{
			logger.debug("Using the client's server name");
			documentServerName	= defaultDocumentRecord.getDocumentId();
		}
		else
		{
			logger.debug("Using the server's server name");
			documentServerName	= serverDocumentRecord.getDocumentId();
		}
		if (defaultDocumentRecord.getPageNumber() > -1)
		{
			logger.debug("Using the client's server port");
			documentServerPort	= defaultDocumentRecord.getPageNumber();
		}
		else
		{
			logger.debug("Using the server's server port");
			documentServerPort	= serverDocumentRecord.getPageNumber();	
		}
		if (defaultDocumentRecord.getTitle() != null)
		{
			logger.debug("Using the client's from address");
			documentFromAddress	= defaultDocumentRecord.getTitle();
		}
		else
		{
			logger.debug("Using the server's from address");
			documentFromAddress	= serverDocumentRecord.getTitle();
		}

		if (documentFromAddress == null || documentFromAddress.trim().length() == 0)
		{
			String	message	= "Error sending email: from address not set.";
			
			logger.error(message);
			
			throw new VirtualViewerAPIException(message);
		}
		if (defaultDocumentRecord.getPath() != null)
		{
			logger.debug("Using the client's to address");
			documentToAddress	= defaultDocumentRecord.getPath();
		}
		else
		{
			logger.debug("Using the server's to address");
			documentToAddress	= serverDocumentRecord.getPath();
		}
		if (defaultDocumentRecord.getSubject() != null)
		{
			logger.debug("Using the client's cc address");
			documentCcAddress	= defaultDocumentRecord.getSubject();
		}
		else
		{
			logger.debug("Using the server's cc address");
			documentCcAddress	= serverDocumentRecord.getSubject();
		}
		if (defaultDocumentRecord.getKeywords() != null)
		{
			logger.debug("Using the client's bcc address");
			documentBccAddress	= defaultDocumentRecord.getKeywords();
		}
		else
		{
			logger.debug("Using the server's bcc address");
			documentBccAddress	= serverDocumentRecord.getKeywords();
		}
		if (defaultDocumentRecord.getCreator() != null)
		{
			logger.debug("Using the client's subject");
			documentSubject		= defaultDocumentRecord.getCreator();
		}
		else
		{
			logger.debug("Using the server's subject");
			documentSubject		= serverDocumentRecord.getCreator();
		}
		if (defaultDocumentRecord.getProducer() != null)
		{
			logger.debug("Using the client's body text");
			documentBodyText	= defaultDocumentRecord.getProducer();
		}
		else
		{
			logger.debug("Using the server's body text");
			documentBodyText	= serverDocumentRecord.getProducer();
		}

		//  The server's credentials are only handed to the server's own mail host.
		boolean	useServerCredentials	= documentServerName != null
			&& documentServerName.equals(serverDocumentRecord.getDocumentId())
			&& documentServerPort == serverDocumentRecord.getPageNumber();

		EmailUtil.sendMail(
			fileContent.getFile(),
			documentName,
			documentServerName,
			documentServerPort,
			documentFromAddress,
			documentToAddress,
			documentCcAddress,
			documentBccAddress,
			documentSubject,
			documentBodyText,
			useServerCredentials ? serverDocumentRecord.getStatus() : null,
			useServerCredentials ? serverDocumentRecord.getVersion() : null);

		return	ContentHandlerResult.VOID;		
	}
}
