/*
 * Runs the viewer servlet against an in-process GreenMail SMTP server on loopback and checks the
 * email action. It checks the mailed message's recipient, subject, sender and PDF attachment, the
 * fallback to the configured emailTo address when the request names no recipient, and a 500 status
 * when nothing listens on the SMTP port. GreenMail starts first because its port goes into the
 * viewer's smtpPort init-param, and the class-wide server and its one document are shared by the
 * tests.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EmailTest extends ViewerTest {

	private static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port; the port actually bound is read back through
		// getSmtp().getPort() below.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		server = new ViewerServer(temp.getRoot(), "smtpPort", String.valueOf(mail.getSmtp().getPort()), "emailTo", "desk@localhost");
		server.put("mailed.pdf", TestDocuments.pdf("mailed"));
	}

	@AfterClass
	public static void stopMail() {
		mail.stop();
	}

	private static JSONObject model() throws Exception {
		return new JSONObject(server.text("action", "getDocumentModel", "documentId", "mailed.pdf"));
	}

	/**
	 * Matches on the first To address only, skipping other messages for the localhost domain. A
	 * failure while reading recipients, or no match at all, fails the test.
	 */
	private static MimeMessage received(String recipient) {
		for (MimeMessage message : mail.getReceivedMessagesForDomain("localhost")) {
			try {
				if (message.getRecipients(Message.RecipientType.TO)[0].toString().equals(recipient)) {
					return message;
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("nothing mailed to " + recipient);
	}

	@Test
	public void theDocumentArrivesWithTheRequestsRecipientAndSubject() throws Exception {
		assertEquals(200, server.postModel(model(), "action", "email", "to", "reader@localhost", "subject", "Your copy", "body", "Attached",
				"format", "PDF").statusCode());
		MimeMessage message = received("reader@localhost");
		assertEquals("Your copy", message.getSubject());
		// The sender is the emailFromAddress init-param that ViewerServer gives every server.
		assertEquals("viewer@localhost", message.getFrom()[0].toString());
		MimeMultipart parts = (MimeMultipart) message.getContent();
		// Part 0 is taken as the body and part 1 as the attachment, named after the document id.
		assertEquals("mailed.pdf", parts.getBodyPart(1).getFileName());
		ByteArrayOutputStream attachment = new ByteArrayOutputStream();
		parts.getBodyPart(1).getInputStream().transferTo(attachment);
		assertTrue(TestDocuments.pdfText(attachment.toByteArray()).contains("mailed"));
		assertEquals(0, ViewerServer.tempFiles().length);
	}

	@Test
	public void withoutARecipientTheServersEmailToIsUsed() throws Exception {
		assertEquals(200, server.postModel(model(), "action", "email", "subject", "Filed").statusCode());
		assertEquals("Filed", received("desk@localhost").getSubject());
	}

	@Test
	public void anUnreachableMailServerIsAnError() throws Exception {
		int closedPort;
		// Binding a socket and closing it at once yields a port with nothing listening, so the
		// send cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// smtpPort is fixed when the servlet starts, so this case needs its own server and folder;
		// try-with-resources stops it.
		try (ViewerServer unreachable = new ViewerServer(temp.newFolder("unreachable"), "smtpPort", String.valueOf(closedPort))) {
			unreachable.put("mailed.pdf", TestDocuments.pdf("mailed"));
			JSONObject model = new JSONObject(unreachable.text("action", "getDocumentModel", "documentId", "mailed.pdf"));
			assertEquals(500, unreachable.postModel(model, "action", "email", "to", "reader@localhost").statusCode());
		}
	}
}
