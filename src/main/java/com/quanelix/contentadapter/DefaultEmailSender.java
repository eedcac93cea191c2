/*
 * Builds one outgoing email from two EmailSettings records and passes it to EmailUtil.sendMail.
 * Each field comes from the client record when set there and from the server record otherwise. The
 * from address must end up non-blank. The server's user and password are passed on only when the
 * chosen host and port are the server's own. Success returns ContentHandlerResult.VOID, and
 * failures surface as VirtualViewerAPIException.
 */
package com.quanelix.contentadapter;

import com.quanelix.clientcontentserver.ContentFile;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.cache.EmailSettings;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

import org.slf4j.Logger;

public class DefaultEmailSender implements EmailSender
{
	private static final Logger	logger	= SnowLoggerFactory.getLogger(DefaultEmailSender.class);
	
	@Override
	public ContentHandlerResult sendEmail(ContentFile fileContent,
		String				documentName,
		EmailSettings		serverSettings,
		EmailSettings		clientSettings)
			throws VirtualViewerAPIException
	{
		String			serverName	= null;
		// -1 is the same unset marker that the client port is tested against below.
		int				serverPort	= -1;
		String			fromAddress	= null;
		String			toAddress	= null;
		String			ccAddress	= null;
		String			bccAddress	= null;
		String			subject	= null;
		String			bodyText	= null;
		
		//  Each setting is taken from the client's record when set there, otherwise from the server's record.
		if (clientSettings.getServer() != null)
		{
			logger.debug("Using the client's server name");
			serverName	= clientSettings.getServer();
		}
		else
		{
			logger.debug("Using the server's server name");
			serverName	= serverSettings.getServer();
		}
		// A port has no null to test, so any value above -1 counts as set: a client port of 587
		// wins, while -1 falls back to the server's port.
		if (clientSettings.getPort() > -1)
		{
			logger.debug("Using the client's server port");
			serverPort	= clientSettings.getPort();
		}
		else
		{
			logger.debug("Using the server's server port");
			serverPort	= serverSettings.getPort();	
		}
		if (clientSettings.getFromAddress() != null)
		{
			logger.debug("Using the client's from address");
			fromAddress	= clientSettings.getFromAddress();
		}
		else
		{
			logger.debug("Using the server's from address");
			fromAddress	= serverSettings.getFromAddress();
		}

		// Checked before the remaining fields are resolved, so a missing sender stops the send
		// early. A client from address of only spaces is non-null, so it replaces the server's
		// address and then fails this check.
		if (fromAddress == null || fromAddress.trim().length() == 0)
		{
			String	message	= "Error sending email: from address not set.";
			
			logger.error(message);
			
			throw new VirtualViewerAPIException(message);
		}
		if (clientSettings.getToAddress() != null)
		{
			logger.debug("Using the client's to address");
			toAddress	= clientSettings.getToAddress();
		}
		else
		{
			logger.debug("Using the server's to address");
			toAddress	= serverSettings.getToAddress();
		}
		if (clientSettings.getCcAddress() != null)
		{
			logger.debug("Using the client's cc address");
			ccAddress	= clientSettings.getCcAddress();
		}
		else
		{
			logger.debug("Using the server's cc address");
			ccAddress	= serverSettings.getCcAddress();
		}
		if (clientSettings.getBccAddress() != null)
		{
			logger.debug("Using the client's bcc address");
			bccAddress	= clientSettings.getBccAddress();
		}
		else
		{
			logger.debug("Using the server's bcc address");
			bccAddress	= serverSettings.getBccAddress();
		}
		if (clientSettings.getSubject() != null)
		{
			logger.debug("Using the client's subject");
			subject		= clientSettings.getSubject();
		}
		else
		{
			logger.debug("Using the server's subject");
			subject		= serverSettings.getSubject();
		}
		if (clientSettings.getBody() != null)
		{
			logger.debug("Using the client's body text");
			bodyText	= clientSettings.getBody();
		}
		else
		{
			logger.debug("Using the server's body text");
			bodyText	= serverSettings.getBody();
		}

		//  The server's credentials are only handed to the server's own mail host.
		boolean	useServerCredentials	= serverName != null
			&& serverName.equals(serverSettings.getServer())
			&& serverPort == serverSettings.getPort();

		// When the client names a host of its own, or the server's host on a different port, user
		// and password go as null, which makes EmailUtil send without SMTP authentication.
		EmailUtil.sendMail(
			fileContent.getFile(),
			documentName,
			serverName,
			serverPort,
			fromAddress,
			toAddress,
			ccAddress,
			bccAddress,
			subject,
			bodyText,
			useServerCredentials ? serverSettings.getUser() : null,
			useServerCredentials ? serverSettings.getPassword() : null);

		return	ContentHandlerResult.VOID;		
	}
}
