/*
 * Checks that FileContentHandler serves a file from the folder named by its filePath init
 * parameter and refuses a documentId that climbs out of that folder.
 */
package com.quanelix.contenthandler.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.ServletConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileContentHandlerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void servesDocumentsFromItsFolderOnly() throws Exception {
		File folder = temp.newFolder("documents");
		Files.write(new File(folder, "a.txt").toPath(), "hello".getBytes());
		// secret.txt sits in the temporary root, one level above documents, so "../secret.txt"
		// would reach it if the path were followed as given.
		Files.write(temp.newFile("secret.txt").toPath(), "secret".getBytes());
		// The proxy answers only getInitParameter("filePath"), with the folder path, and returns
		// null for every other call.
		ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletConfig.class },
				(proxy, method, args) -> "getInitParameter".equals(method.getName()) && "filePath".equals(args[0]) ? folder.getPath() : null);
		FileContentHandler handler = new FileContentHandler();
		handler.init(config);

		ContentHandlerResult result = handler.getDocumentContent(new ContentHandlerInput("a.txt", "client"));
		assertArrayEquals("hello".getBytes(), result.getDocumentContent());
		try {
			// Reaching the next line fails the test, because only a VirtualViewerAPIException
			// counts as the expected refusal.
			handler.getDocumentContent(new ContentHandlerInput("../secret.txt", "client"));
			fail("a documentId outside the folder was served");
		} catch (VirtualViewerAPIException expected) {
		}
	}
}
