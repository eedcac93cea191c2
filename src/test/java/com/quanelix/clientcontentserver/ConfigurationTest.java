/*
 * Feeds map-backed settings through RetrievalConfigurator and ServerConfigurator, then checks what
 * lands in ConversionOptions, ServerSettings and the static pixel limit, including what happens to
 * values that fail to parse.
 */
package com.quanelix.clientcontentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanelix.cache.EmailSettings;
import com.quanelix.rastermaster.AsciiAttributes;

import org.junit.Test;

public class ConfigurationTest {

	/**
	 * Each call starts from a fresh ConversionOptions, so any key left out of the map shows its
	 * default.
	 */
	private static ConversionOptions read(MapConfig config) {
		ConversionOptions options = new ConversionOptions();
		new RetrievalConfigurator().readParameters(config, options);
		return options;
	}

	@Test
	public void readParametersAppliesTheServletSettings() {
		ConversionOptions options = read(new MapConfig().with("thumbnailDPI", "96").with("splitAnnotationLayersByPage", "TRUE")
				.with("pdfDPI", "150").with("pdfFormat", "JPG").with("enableOcr", "false").with("ascii.typeFace", "Courier")
				.with("extractTiff", "false"));
		assertEquals(96, options.getThumbnailDpi());
		// "TRUE" counts as true because MapConfig.getBoolean uses Boolean.parseBoolean, which
		// ignores case.
		assertTrue(options.isSplitLayersByPage());
		// 59 is FormatHash.PDF and 13 is FormatHash.JPEG, so pdfDPI and a pdfFormat of "JPG"
		// decide how PDF pages are rendered.
		assertEquals(150, options.getDpiForFormat(59));
		assertEquals(13, options.getFormat59Properties().getRenderFormat());
		assertFalse(options.isOcrEnabled());
		assertFalse(options.isExtractTiff());
		assertEquals("Courier", options.getAsciiAttributes().typeFace);
		assertEquals(200, options.getAsciiAttributes().XDpi);
		assertTrue(options.getContentHandler().getHandlerName().endsWith("FileContentHandler"));
	}

	@Test
	public void aParseFailureSkipsTheRestOfTheBlockOnly() {
		ConversionOptions options = read(new MapConfig().with("thumbnailDPI", "ninety").with("jpegQuality", "80")
				.with("annotationOutputFormat", "Filenet"));
		// "ninety" makes getInt throw, which abandons the rest of that block: thumbnailDPI keeps
		// 60 and jpegQuality stays -1 although "80" is valid, yet annotationOutputFormat is still
		// applied.
		assertEquals(60, options.getThumbnailDpi());
		assertEquals(-1, options.getJpegQuality());
		assertEquals(RetrievalConfigurator.filenetAnnotationCode, options.getAnnotationOutputFormat());
	}

	@Test
	public void landscapeTextPagesAreWideUnlessTheirSizeIsGiven() {
		AsciiAttributes landscape = read(new MapConfig().with("ascii.orientation", "Landscape")).getAsciiAttributes();
		// Landscape gives pages 11000 wide and 8500 high with 132 characters a line, and an
		// explicit ascii.pageWidth of 9000 wins over the landscape width.
		assertEquals(11000, landscape.pageWidth);
		assertEquals(8500, landscape.pageHeight);
		assertEquals(132, landscape.charsPerLine);
		assertEquals(9000, read(new MapConfig().with("ascii.orientation", "Landscape").with("ascii.pageWidth", "9000")).getAsciiAttributes().pageWidth);
	}

	@Test
	public void pixelLimitTakesWidthByHeightOrACount() {
		ConversionOptions options = read(new MapConfig().with("pixelLimit", "50000x50000"));
		// maxPixels is static and kept between reads. 50000 times 50000 is 2,500,000,000, past the
		// int range. A plain count sets it directly, and " 10x10" with its leading space leaves
		// the earlier 4000.
		assertEquals(2500000000L, VirtualViewerRetrievalProcessor.maxPixels);
		assertTrue(options.isPixelLimitSet());
		read(new MapConfig().with("pixelLimit", "4000"));
		assertEquals(4000, VirtualViewerRetrievalProcessor.maxPixels);
		read(new MapConfig().with("pixelLimit", " 10x10"));
		assertEquals(4000, VirtualViewerRetrievalProcessor.maxPixels);
	}

	@Test
	public void annotationOutputFormatNamesIgnoreCaseAndUnknownOnesChangeNothing() {
		// Names match regardless of case, and an unknown name leaves the default 0.
		assertEquals(1, read(new MapConfig().with("annotationOutputFormat", "quanelixbinary")).getAnnotationOutputFormat());
		assertEquals(0, read(new MapConfig().with("annotationOutputFormat", "Other")).getAnnotationOutputFormat());

		ServerSettings settings = new ServerSettings();
		ServerConfigurator.applyConfig(new MapConfig().with("saveAnnotationsAsXml", "false"), settings);
		assertEquals(1, settings.getAnnotationFormat());
		ServerConfigurator.applyConfig(new MapConfig().with("saveAnnotationsAsXml", "false").with("annotationOutputFormat", "FILENET"), settings);
		assertEquals(2, settings.getAnnotationFormat());
	}

	@Test
	public void emailSettingsComeFromTheSmtpKeysAndABadPortKeeps25() {
		ServerSettings settings = new ServerSettings();
		ServerConfigurator.applyConfig(new MapConfig().with("smtpServer", "localhost").with("smtpPort", "2525")
				.with("emailFromAddress", "viewer@example.com").with("emailTo", "desk@example.com").with("emailBody", "Attached"), settings);
		EmailSettings email = settings.getEmailSettings();
		assertEquals("localhost", email.getServer());
		assertEquals(2525, email.getPort());
		assertEquals("viewer@example.com", email.getFromAddress());
		assertEquals("desk@example.com", email.getToAddress());
		assertEquals("Attached", email.getBody());

		// The settings already hold port 2525, so an unparsable port sets 25 again instead of
		// keeping the earlier value.
		ServerConfigurator.applyConfig(new MapConfig().with("smtpPort", "twenty-five"), settings);
		assertEquals(25, settings.getEmailSettings().getPort());
	}
}
