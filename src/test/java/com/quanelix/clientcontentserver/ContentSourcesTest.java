/*
 * Covers how ContentBuilder turns a ContentHandlerResult into DocumentIdAndContent, how a PDF
 * handed over as a file is then drawn as an SVG page, and how DocumentText turns raw text bytes
 * into a string.
 */
package com.quanelix.clientcontentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanelix.ajax.servlet.TestDocuments;
import com.quanelix.contenthandler.ContentHandlerResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How the content a handler hands over becomes a document, and how its text is decoded. */
public class ContentSourcesTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void aPdfHandedOverAsAFileIsDrawnAsSvg() throws Exception {
		File documents = temp.newFolder("documents");
		File pdf = new File(documents, "filed.pdf");
		Files.write(pdf.toPath(), TestDocuments.pdf("Filed"));
		ConversionOptions options = new ConversionOptions();
		// The filePath setting points the configurator at the folder holding the PDF, and the
		// result names the PDF by its File under KEY_DOCUMENT_FILE rather than by its bytes.
		new RetrievalConfigurator().readParameters(new MapConfig().with("filePath", documents.getPath()), options);
		VirtualViewerRetrievalProcessor processor = new VirtualViewerRetrievalProcessor("ContentSourcesTest", options);
		ContentHandlerResult result = new ContentHandlerResult();
		result.put(ContentHandlerResult.KEY_DOCUMENT_FILE, pdf);
		DocumentIdAndContent content = new ContentBuilder("filed.pdf", options).setHandlerResult(result).build();

		// Page 0 is drawn, and the check only asks for an svg element that holds at least one
		// path.
		byte[] svg = processor.openSvgPageFromContent(content, "client", null, 0, false, null).getSource().getRawBytes();
		String text = new String(svg, StandardCharsets.UTF_8);
		assertTrue(text.contains("<svg") && text.contains("<path"));
	}

	@Test
	public void aResultWithoutContentBuildsAnEmptyDocument() throws Exception {
		DocumentIdAndContent content = new ContentBuilder("empty", new ConversionOptions()).setHandlerResult(new ContentHandlerResult()).build();
		assertEquals(0, content.getContentCount());
	}

	@Test
	public void aHighByteOutsideTheEntityTableBecomesAHexEscape() {
		assertEquals("a\\u00ffb", DocumentText.decodeTextBytes(new byte[] { 'a', (byte) 0xff, 'b' }, false));
	}
}
