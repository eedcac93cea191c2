/*
 * Checks the getPage and getThumbnail actions over HTTP against a server that renders PDFs at 100
 * dpi. It covers TIFF pages by zero-based index with an error past the end, text PDF pages as SVG,
 * image-only PDF pages as rasters, thumbnails scaled to fit, the webapp's video image as a video
 * thumbnail, and one-page PDFs when vectorPDF is on.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageImageTest extends ViewerTest {

	@BeforeClass
	public static void start() throws Exception {
		server = new ViewerServer(temp.getRoot(), "pdfDPI", "100");
	}

	/**
	 * ImageIO.read gives null for a body it cannot decode, so a failed decode shows up later as a
	 * null image.
	 */
	private static BufferedImage image(HttpResponse<byte[]> response) throws Exception {
		assertEquals(200, response.statusCode());
		return ImageIO.read(new ByteArrayInputStream(response.body()));
	}

	@Test
	public void getPageShowsThatPageOfATiffAndNoPagePastTheEnd() throws Exception {
		server.put("pages.tif", TestDocuments.tiff(TestDocuments.image(40, 30, Color.RED), TestDocuments.image(20, 50, Color.GREEN),
				TestDocuments.image(40, 30, Color.BLUE)));
		// Index 1 is the second page, the only one sized 20 by 50.
		BufferedImage page = image(server.get("action", "getPage", "documentId", "pages.tif", "pageIndex", 1));
		assertEquals(20, page.getWidth());
		assertEquals(50, page.getHeight());
		assertEquals(Color.GREEN.getRGB(), page.getRGB(10, 25));
		// Index 3 is one past the last of the three pages.
		assertEquals(500, server.get("action", "getPage", "documentId", "pages.tif", "pageIndex", 3).statusCode());
	}

	@Test
	public void aPdfPageOfTextIsSvgAndAnImageOnlyPageARasterAtTheConfiguredDpi() throws Exception {
		server.put("text.pdf", TestDocuments.pdf("Quarterly report"));
		HttpResponse<byte[]> svg = server.get("action", "getPage", "documentId", "text.pdf", "pageIndex", 0);
		assertEquals("image/svg+xml", svg.headers().firstValue("Content-Type").get().split(";")[0]);
		String text = new String(svg.body(), StandardCharsets.UTF_8);
		// Each word ends its own text element, so Quarterly and report are checked separately.
		assertTrue(text.contains("<svg") && text.contains(">Quarterly</text") && text.contains(">report</text"));

		server.put("scan.pdf", TestDocuments.imagePdf(TestDocuments.image(85, 110, Color.BLACK)));
		BufferedImage page = image(server.get("action", "getPage", "documentId", "scan.pdf", "pageIndex", 0));
		// The image fills the 612 by 792 point Letter page, so at 100 dpi the raster is 612 / 72 ×
		// 100 = 850 by 792 / 72 × 100 = 1100 pixels, whatever the embedded image's own 85 by 110
		// size.
		assertEquals(850, page.getWidth());
		assertEquals(1100, page.getHeight());
	}

	@Test
	public void aThumbnailFitsTheAskedSize() throws Exception {
		server.put("wide.png", TestDocuments.encode(TestDocuments.image(300, 100, Color.ORANGE), "png"));
		BufferedImage thumbnail = image(server.get("action", "getThumbnail", "documentId", "wide.png", "pageIndex", 0, "size", 60));
		// Scaling the longer side from 300 to 60 is a factor of 0.2, so the height of 100 becomes
		// 20.
		assertEquals(60, thumbnail.getWidth());
		assertEquals(20, thumbnail.getHeight());
	}

	@Test
	public void aVideoThumbnailIsTheVideoImage() throws Exception {
		byte[] mp4 = { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0 };
		server.put("clip.mp4", mp4);
		HttpResponse<byte[]> thumbnail = server.get("action", "getThumbnail", "documentId", "clip.mp4", "pageIndex", 0, "size", 60);
		// The path is relative to the working directory, so this test must run from the project
		// root.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/resources/video.svg")), thumbnail.body());
	}

	@Test
	public void withVectorPdfAPdfPageGoesOutAsAOnePagePdf() throws Exception {
		// vectorPDF is an init-param and needs its own server; index 1 asks for the second of the
		// two pages.
		try (ViewerServer vector = new ViewerServer(temp.newFolder("vector"), "vectorPDF", "true")) {
			vector.put("scans.pdf", TestDocuments.imagePdf(TestDocuments.image(10, 10, Color.RED), TestDocuments.image(10, 10, Color.BLUE)));
			HttpResponse<byte[]> page = vector.get("action", "getPage", "documentId", "scans.pdf", "pageIndex", 1);
			assertEquals("application/pdf", page.headers().firstValue("Content-Type").get());
			assertEquals(1, TestDocuments.pdfPages(page.body()));
		}
	}
}
