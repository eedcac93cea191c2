package com.quanelix.contentadapter;

import com.quanelix.contenthandler.VirtualViewerAPIException;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailUtil {
	public static void sendMail(File file, String name, String serverName, int serverPort, String fromAddresses, String toAddresses,
								String ccAddresses, String bccAddresses, String subject, String bodyText, String user, String password)
		throws VirtualViewerAPIException {

		Properties props = new Properties();
		props.put("mail.smtp.auth", String.valueOf(user != null));
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.host", serverName);
		props.put("mail.smtp.port", String.valueOf(serverPort));

		Session session = Session.getInstance(props,
		  new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		  });

		try {

			Message message = new MimeMessage(session);
			// Should check contents of from to see if it is a valid address.
			message.setFrom(new InternetAddress(fromAddresses));
			// Should check contents of to to see if it is a valid address.
			message.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse(toAddresses));
			if (ccAddresses != null) {
				// Should check contents of cc to see if it is a valid address.
				message.setRecipients(Message.RecipientType.CC,
					InternetAddress.parse(ccAddresses));
			}
			if (bccAddresses != null) {
				// Should check contents of bcc to see if it is a valid address.
				message.setRecipients(Message.RecipientType.BCC,
					InternetAddress.parse(bccAddresses));
			}
			message.setSubject(subject);

			// create the message part
			BodyPart messageBodyPart = new MimeBodyPart();
			
			if (bodyText != null) {
				messageBodyPart.setText(bodyText);
			} else {
				messageBodyPart.setText("");
			}

			// create a multi-part to combine the parts
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			// create and fill the attachment part
			messageBodyPart = new MimeBodyPart();
			FileDataSource dataSource = new FileDataSource(file);
			messageBodyPart.setDataHandler(new DataHandler(dataSource));
			messageBodyPart.setFileName(name);
			multipart.addBodyPart(messageBodyPart);

			// set the Multipart as email's content
			message.setContent(multipart);

			// sending the mail
			Transport.send(message);

		} catch (MessagingException e) {
			throw new VirtualViewerAPIException(e.getMessage(), e);
		}
	}
}
