/*
 * Copies settings from a ContentConfig onto a ConversionOptions and into a few shared places, in
 * one pass driven by readParameters. That method reads the extraction flags, thumbnail, JPEG and
 * pixel-limit values, and writes the pixel limit to the static
 * VirtualViewerRetrievalProcessor.maxPixels. It also replaces the instance's ASCII defaults from
 * DEFAULT_* keys, then sets annotation, overlay, legacy PDF and OCR options. Next it builds
 * per-format render properties and the ASCII attributes, which read those instance defaults, so
 * the defaults must be parsed first. Last, it creates the content handler by reflection,
 * initialises it, and wraps it. configureOoxml passes OOXML licenses and intermediate formats to a
 * RasterMaster it creates only when a related key is set.
 */
package com.quanelix.clientcontentserver;

import Snow.ErrorCodes;
import Snow.Format;
import Snow.FormatHash;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.FormatRenderProperties;
import com.quanelix.common.utils.RasterMaster;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.contenthandler.example.FileContentHandler;
import com.quanelix.contenthandler.interfaces.VirtualViewerContentHandlerInterface;
import com.quanelix.rastermaster.AsciiAttributes;
import com.quanelix.contentadapter.ContentHandlerAdapter;
import com.quanelix.contentadapter.ServletResourceProvider;
import com.quanelix.contentadapter.TimingContentHandler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletConfig;

import org.slf4j.Logger;

/**
 * create any prereq objects needed prior to instantiating the retrieval processor. 
 * Note that in the servlet based workflow, most of these values are stored in the web.xml file. 
 *
 */
public class RetrievalConfigurator {
	/**
	 * Names compared case-insensitively in applyAnnotationOutputFormat; each maps to the code of
	 * the same prefix below, so "quanelixbinary" selects 1.
	 */
	public static final String quanelixAnnotationName="Quanelix";
	public static final String quanelixBinaryAnnotationName="QuanelixBinary";
	public static final String filenetAnnotationName="Filenet";
	
	/**
	 * Codes handed to setAnnotationOutputFormat; the name constants above choose among them.
	 */
	public static final int quanelixAnnotationCode = 0;
	public static final int quanelixBinaryAnnotationCode = 1;
	public static final int filenetAnnotationCode = 2;
	public static final String annotationOutputFormatKey = "annotationOutputFormat";
	
	/**
	 * Orientation value compared case-insensitively; when it matches, configureAsciiAttributes
	 * swaps the page to 11000 by 8500 and uses 132 characters by 60 lines instead of the instance
	 * defaults.
	 */
	private static final String landscapeValue = "Landscape";
	private static final int landscapeCharsPerLine = 132;
	private static final int landscapeLinesPerPage = 60;

	/**
	 * Compared case-insensitively with the xlsx and docx intermediate-format settings in
	 * configureOoxml; "pdf" selects 59, "xls" selects 84 and "doc" selects 86.
	 */
	private static final String pdfFormatName = "pdf";
	private static final String xlsFormatName = "xls";
	private static final String docFormatName = "doc";


	/**
	 * Keys looked up in the ContentConfig; being protected, they are also visible to subclasses
	 * and other classes in this package.
	 */
	protected static final String docxLicensePathKey = "docxLicensePath";
	protected static final String odfLicensePathKey = "ODFLicensePath";
	protected static final String thumbByteEstimateKey = "thumbByteEstimate";
	protected static final String pixelLimitKey = "pixelLimit";
	protected static final String applyPixelLimitToVectorKey = "applyPixelLimitToVector";
	/**
	 * Flags are tested with equalsIgnoreCase against these, so "FALSE" also matches; an absent or
	 * other value leaves the option as ConversionOptions had it.
	 */
	protected static final String falseValue = "false";
	protected static final String trueValue = "true";
	protected static final String jpegQualityKey = "jpegQuality";
	protected static final String jpegCompressionKey = "jpegCompression";
	protected static final String classPathAdditionKey = "classPathAddition";
	protected static final String convertPdfKey = "convertPDF";
	protected static final String overlayParamsKey = "overlayParams";
	protected static final String formatNotSupportedErrorTemplateKey = "formatNotSupportedErrorTemplate";
	protected static final String overlayPathKey = "overlayPath";
	protected static final String fontMappingPathKey = "fontMappingPath";
	protected static final String pngForPdfKey = "pngForPDF";
	protected static final String thumbnailDpiKey = "thumbnailDPI";
	protected static final String thumbnailBitDepthKey = "thumbnailBitDepth";
	protected static final String contentHandlerClassKey = "contentHandlerClass";
	protected static final String extractTiffJpegKey = "extractTiffJpeg";
	protected static final String extractTiffKey = "extractTiff";
	protected static final String extractJpegKey = "extractJpeg";
	protected static final String vectorPdfKey = "vectorPDF";
	protected static final String multipageVectorPdfKey = "multipageVectorPDF";
	protected static final String docxIntermediateFormatKey = "docxIntermediateFormat";
	protected static final String xlsxIntermediateFormatKey = "xlsxIntermediateFormat";
	protected static final String cacheKeyComponentsKey = "cacheKeyComponents";
	protected static final String pdfDpiKey = "pdfDPI";
	protected static final String pdfBitDepthKey = "pdfBitDepth";
	protected static final String pdfFormatKey = "pdfFormat";
	protected static final String modcaDpiKey = "modcaDPI";
	protected static final String modcaBitDepthKey = "modcaBitDepth";
	protected static final String modcaFormatKey = "modcaFormat";
	protected static final String iocaDpiKey = "iocaDPI";
	protected static final String iocaBitDepthKey = "iocaBitDepth";
	protected static final String iocaFormatKey = "iocaFormat";
	protected static final String htmlDpiKey = "htmlDPI";
	protected static final String htmlBitDepthKey = "htmlBitDepth";
	protected static final String htmlFormatKey = "htmlFormat";
	protected static final String htmlWidthKey = "htmlWidth";
	protected static final String htmlHeightKey = "htmlHeight";
	protected static final String wordDpiKey = "wordDPI";
	protected static final String wordBitDepthKey = "wordBitDepth";
	protected static final String wordFormatKey = "wordFormat";
	protected static final String rtfDpiKey = "rtfDPI";
	protected static final String rtfBitDepthKey = "rtfBitDepth";
	protected static final String rtfFormatKey = "rtfFormat";
	protected static final String xlsDpiKey = "xlsDPI";
	protected static final String xlsBitDepthKey = "xlsBitDepth";
	protected static final String xlsFormatKey = "xlsFormat";
	protected static final String xlsWidthKey = "xlsWidth";
	protected static final String xlsHeightKey = "xlsHeight";
	protected static final String docxDpiKey = "docxDPI";
	protected static final String docxBitDepthKey = "docxBitDepth";
	protected static final String docxFormatKey = "docxFormat";
	protected static final String xlsxDpiKey = "xlsxDPI";
	protected static final String xlsxBitDepthKey = "xlsxBitDepth";
	protected static final String xlsxFormatKey = "xlsxFormat";
	protected static final String xlsxWidthKey = "xlsxWidth";
	protected static final String xlsxHeightKey = "xlsxHeight";
	protected static final String pptDpiKey = "pptDPI";
	protected static final String pptBitDepthKey = "pptBitDepth";
	protected static final String pptFormatKey = "pptFormat";
	protected static final String pclDpiKey = "pclDPI";
	protected static final String pclBitDepthKey = "pclBitDepth";
	protected static final String pclFormatKey = "pclFormat";
	/**
	 * ASCII keys read in configureAsciiAttributes, each falling back to the matching default field
	 * when absent.
	 */
	protected static final String asciiOrientationKey = "ascii.orientation";
	protected static final String asciiXDpiKey = "ascii.XDpi";
	protected static final String asciiYDpiKey = "ascii.YDpi";
	protected static final String asciiLeftMarginKey = "ascii.leftMargin";
	protected static final String asciiRightMarginKey = "ascii.rightMargin";
	protected static final String asciiTopMarginKey = "ascii.topMargin";
	protected static final String asciiBottomMarginKey = "ascii.bottomMargin";
	protected static final String asciiTabStopKey = "ascii.tabStop";
	protected static final String asciiPageWidthKey = "ascii.pageWidth";
	protected static final String asciiPageHeightKey = "ascii.pageHeight";
	protected static final String asciiPointSizeKey = "ascii.pointSize";
	protected static final String asciiCharsPerLineKey = "ascii.charsPerLine";
	protected static final String asciiLinesPerPageKey = "ascii.linesPerPage";
	protected static final String asciiWeightKey = "ascii.weight";
	protected static final String asciiItalicKey = "ascii.italic";
	protected static final String asciiTypeFaceKey = "ascii.typeFace";
	protected static final String asciiLineSpacingKey = "ascii.lineSpacing";
	protected static final String asciiCharSpacingKey = "ascii.charSpacing";
	protected static final String splitAnnotationLayersByPageKey = "splitAnnotationLayersByPage";
	protected static final String showExchangeKey = "showExchange";
	

	// default values for the ascii attributes
	private int defaultXDpi = 200;
	/**
	 * ASCII fallbacks held per instance; readParameters may replace them from DEFAULT_* keys
	 * before configureAsciiAttributes reads them, so an ascii.* key beats its DEFAULT_* key, which
	 * beats these initial values.
	 */
	private int defaultYDpi = 200;
	private int defaultLeftMargin = 1000;
	private int defaultRightMargin = 1000;
	private int defaultTopMargin = 750;
	private int defaultBottomMargin = 750;
	private int defaultTabStop = 8;
	private int defaultPageWidth = 8500;
	private int defaultPageHeight = 11000;
	private int defaultPointSize = -1;
	private int defaultCharsPerLine = 80;
	private int defaultLinesPerPage = 60;
	private boolean defaultWeight = false;
	private boolean defaultItalic = false;
	private String defaultTypeFace = "TimesRoman";
	private int defaultLineSpacing = 0;
	private int defaultCharSpacing = 0;

	// tesseract ocr parameters
	private static final String tesseractDataPathKey = "tesseractDataPath";
	/**
	 * OCR language is fixed and passed to setOcrLanguage on every readParameters call regardless
	 * of configuration.
	 */
	private static final String ocrLanguage = "eng";
	/**
	 * Read with a default of true, so OCR stays enabled unless this key is set otherwise.
	 */
	private static final String enableOcrKey = "enableOcr";
	/**
	 * Instance logger used by the non-static methods; the static helpers fetch their own from the
	 * factory.
	 */
	private Logger logger;

	/** constructor, creates logger */
	public RetrievalConfigurator() {
		logger = SnowLoggerFactory.getLogger(RetrievalConfigurator.class);
	}

	/**
	 * read the parameters from the {@link ContentConfig}s
	 * @param contentConfig the content config.
	 * @param options the conversion options.
	 */
	public void readParameters(ContentConfig contentConfig, ConversionOptions options) {
		logger.trace("FlexSnapSIRetrievalServlet.readParameters()");
		// One try covers everything up to the ASCII defaults and preferredDpi: a bad number, such
		// as thumbnailDPI=abc, is logged and skips every later step inside it, while the steps
		// after the catch still run.
		try {
			String extractTiffJpeg = contentConfig.getString(extractTiffJpegKey);
			// Only an explicit "true" turns this on, the opposite sense to the
			// applyPixelLimitToVector test just below, which only acts on an explicit "false".
			if (trueValue.equalsIgnoreCase(extractTiffJpeg))
				options.setExtractTiffJpeg(true);
			if (falseValue.equalsIgnoreCase(contentConfig.getString(applyPixelLimitToVectorKey)))
				options.setPixelLimitForVector(false);

			// set the cache key components
			options.setCacheKeyComponents(contentConfig.getString(cacheKeyComponentsKey));

			// get thumbnail settings
			String thumbnailDpi = contentConfig.getString(thumbnailDpiKey);
			// Parsed only when present; a non-numeric value throws NumberFormatException and ends
			// the surrounding try early.
			if (thumbnailDpi != null)
				options.setThumbnailDpi(Integer.parseInt(thumbnailDpi));
			String thumbBitDepth = contentConfig.getString(thumbnailBitDepthKey);
			if (thumbBitDepth != null)
				options.setThumbnailBitDepth(Integer.parseInt(thumbBitDepth));

			// set these other JPEG and TIFF defaults
			if (falseValue.equalsIgnoreCase(contentConfig.getString(extractJpegKey)))
				options.setExtractJpeg(false);
			if (falseValue.equalsIgnoreCase(contentConfig.getString(extractTiffKey)))
				options.setExtractTiff(false);

			// set the default error message if it is overridden in the web.xml
			String errorTemplate = contentConfig.getString(formatNotSupportedErrorTemplateKey);
			// When absent, the message format already on options is kept.
			if (errorTemplate != null)
				options.setErrorMessageFormat(errorTemplate);
			// send PDF pages as they are instead of rendering them
			if (trueValue.equalsIgnoreCase(contentConfig.getString(vectorPdfKey)))
				options.setVectorPdf(true);
			// a similar pdf property
			if (falseValue.equalsIgnoreCase(contentConfig.getString(multipageVectorPdfKey)))
				options.setMultipageVectorPdf(false);

			// The pixel limit accepts either a total pixel count or a WIDTHxHEIGHT pair, split on
			// a lowercase x.
			String maxImageParam = contentConfig.getString(pixelLimitKey);
			logger.trace("maxImageParam: {}", maxImageParam);
			// maximum pixels value in the web.xml allows for validation of image
			// sizes
			if (maxImageParam != null) {
				try {
					// The flag is set before parsing, so a malformed value still marks the limit
					// as set while maxPixels keeps whatever value it had.
					options.setPixelLimitSet(true);
					// For "2000x1500", xPixels is 2000 and yPixels is 1500, giving maxPixels
					// 3000000; a value with no x, such as "5000000", is parsed as the count
					// itself.
					int xPos = maxImageParam.indexOf('x');
					if (xPos != -1) {
						// a WIDTHxHEIGHT value
						int xPixels = Integer.parseInt(maxImageParam.substring(0,
								maxImageParam.indexOf('x')));
						int yPixels = Integer.parseInt(maxImageParam
								.substring(maxImageParam.indexOf('x') + 1));
						// Casting to long before multiplying keeps large pairs exact: 50000x50000
						// is 2500000000, beyond int range. The field is static, so the value is
						// shared by every user of that class in the JVM.
						VirtualViewerRetrievalProcessor.maxPixels = (long) yPixels * xPixels;
					} else {
						VirtualViewerRetrievalProcessor.maxPixels = Integer.parseInt(maxImageParam);
					}
				} catch (Exception e) {
					logger.error("Exception while parsing pixel limit configuration", e);
				}
			}
			// Runs inside the outer try, but configureOoxml catches each license failure itself
			// and logs it.
			configureOoxml(contentConfig);
			String splitLayersByPage = contentConfig.getString(splitAnnotationLayersByPageKey);
			if (splitLayersByPage != null)
				options.setSplitLayersByPage(Boolean.parseBoolean(splitLayersByPage.toUpperCase()));

			// get the JPEG quality
			String jpegQuality = contentConfig.getString(jpegQualityKey);
			// jpegQuality takes precedence; jpegCompression is read only when jpegQuality is
			// absent, and either is parsed as an int.
			if (jpegQuality == null)
				jpegQuality = contentConfig.getString(jpegCompressionKey);
			if (jpegQuality != null)
				// sets the preferred
				// quality for jpeg
				// compression or
				// extraction.
				options.setJpegQuality(Integer.parseInt(jpegQuality));
			// When set, the estimate is parsed and logged by reading it back from options.
			String byteEstimate = contentConfig.getString(thumbByteEstimateKey);
			if (byteEstimate != null) {
				options.setThumbByteEstimate(Integer.parseInt(byteEstimate));
				logger.info("thumbByteEstimate set to {}", options.getThumbByteEstimate());
			}

			// DEFAULT_* keys replace the instance fallbacks used by configureAsciiAttributes; a
			// parse failure here stops the later fields from being updated, and they keep their
			// previous values.
			String defaultXDpiStr = contentConfig.getString("DEFAULT_XDpi");
			String defaultYDpiStr = contentConfig.getString("DEFAULT_YDpi");
			String defaultLeftMarginStr = contentConfig.getString("DEFAULT_leftMargin");
			String defaultRightMarginStr = contentConfig.getString("DEFAULT_rightMargin");
			String defaultTopMarginStr = contentConfig.getString("DEFAULT_topMargin");
			String defaultBottomMarginStr = contentConfig.getString("DEFAULT_bottomMargin");
			String defaultTabStopStr = contentConfig.getString("DEFAULT_tabStop");
			String defaultPageWidthStr = contentConfig.getString("DEFAULT_pageWidth");
			String defaultPageHeightStr = contentConfig.getString("DEFAULT_pageHeight");
			String defaultPointSizeStr = contentConfig.getString("DEFAULT_pointSize");
			String defaultCharsPerLineStr = contentConfig.getString("DEFAULT_charsPerLine");
			String defaultLinesPerPageStr = contentConfig.getString("DEFAULT_linesPerPage");
			String defaultWeightStr = contentConfig.getString("DEFAULT_weight");
			String defaultItalicStr = contentConfig.getString("DEFAULT_italic");
			String defaultTypeFaceStr = contentConfig.getString("DEFAULT_typeFace");
			String defaultLineSpacingStr = contentConfig.getString("DEFAULT_lineSpacing");
			String defaultCharSpacingStr = contentConfig.getString("DEFAULT_charSpacing");

			if (defaultXDpiStr != null)
				defaultXDpi = Integer.parseInt(defaultXDpiStr);
			if (defaultYDpiStr != null)
				defaultYDpi = Integer.parseInt(defaultYDpiStr);
			if (defaultLeftMarginStr != null)
				defaultLeftMargin = Integer.parseInt(defaultLeftMarginStr);
			if (defaultRightMarginStr != null)
				defaultRightMargin = Integer.parseInt(defaultRightMarginStr);
			if (defaultTopMarginStr != null)
				defaultTopMargin = Integer.parseInt(defaultTopMarginStr);
			if (defaultBottomMarginStr != null)
				defaultBottomMargin = Integer.parseInt(defaultBottomMarginStr);
			if (defaultTabStopStr != null)
				defaultTabStop = Integer.parseInt(defaultTabStopStr);
			if (defaultPageWidthStr != null)
				defaultPageWidth = Integer.parseInt(defaultPageWidthStr);
			if (defaultPageHeightStr != null)
				defaultPageHeight = Integer.parseInt(defaultPageHeightStr);
			if (defaultPointSizeStr != null)
				defaultPointSize = Integer.parseInt(defaultPointSizeStr);
			if (defaultCharsPerLineStr != null)
				defaultCharsPerLine = Integer.parseInt(defaultCharsPerLineStr);
			if (defaultLinesPerPageStr != null)
				defaultLinesPerPage = Integer.parseInt(defaultLinesPerPageStr);
			// parseBoolean yields true only for "true" ignoring case, so any other value clears
			// the default.
			if (defaultWeightStr != null)
				defaultWeight = Boolean.parseBoolean(defaultWeightStr);
			if (defaultItalicStr != null)
				defaultItalic = Boolean.parseBoolean(defaultItalicStr);
			if (defaultTypeFaceStr != null)
				defaultTypeFace = defaultTypeFaceStr;
			if (defaultLineSpacingStr != null)
				defaultLineSpacing = Integer.parseInt(defaultLineSpacingStr);
			if (defaultCharSpacingStr != null)
				defaultCharSpacing = Integer.parseInt(defaultCharSpacingStr);

			//get preferred DPI
			String dpiString = contentConfig.getString("preferredDpi");
			if(dpiString != null)
				options.setDpi(Integer.parseInt(dpiString));

			//get pdf bit depth
			dpiString = contentConfig.getString("pdfBitDepth");
			if(dpiString != null)
				options.setBitDepth(Integer.parseInt(dpiString));


		} catch (Exception ex) {
			// Logs and continues, so annotation, overlay, OCR, render, ASCII and handler setup
			// still happen after a parse failure above.
			logger.error("Exception while setting up retrieval configurations", ex);
		}
		// determine how to output annotations
		applyAnnotationOutputFormat(contentConfig, options);
		// Overlay path, font map path and overlay parameters are copied as given, including null
		// when the key is absent.
		options.setOverlayPath(contentConfig.getString(overlayPathKey));
		options.setFontMapPath(contentConfig.getString(fontMappingPathKey));
		options.setOverlayParameters(contentConfig.getString(overlayParamsKey));
		// parseBoolean(null) is false, so an absent showExchange turns the exchange info off.
		options.setShowExchangeInfo(Boolean.parseBoolean(contentConfig
				.getString(showExchangeKey)));
		// check for old web.xml parameter pngForPDF
		if (contentConfig.getString(pngForPdfKey) != null) {
			// The warning is logged whenever the key exists, even with a value of "false", which
			// changes nothing below.
			logger.warn("Warning, the web.xml parameter 'pngForPDF' is deprecated, please use 'pdfFormat' instead, and specify PNG as the param-value");
		}
		// pngForPDF=true selects render format 43, the same code convertPDF uses for PNG.
		if (Boolean.parseBoolean(contentConfig.getString(pngForPdfKey)))
			options.setRenderFormat(43);
		// check for old web.xml parameter convertPDF
		String convertPdf = contentConfig.getString(convertPdfKey);
		// The legacy convertPDF values map to render formats: TIFF_LZW to 9, JPEG to 13, PNG to 43
		// and PDF to 59; any other value leaves the format unchanged. It runs after pngForPDF, so
		// when both are set, convertPDF=JPEG ends at 13.
		if (convertPdf != null) {
			logger.warn("Warning, the web.xml parameter 'convertPDF' is deprecated, please use 'pdfFormat' with the same value");
			if ("TIFF_LZW".equalsIgnoreCase(convertPdf))
				options.setRenderFormat(9);
			if ("JPEG".equalsIgnoreCase(convertPdf))
				options.setRenderFormat(13);
			else if ("PNG".equalsIgnoreCase(convertPdf))
				options.setRenderFormat(43);
			else if ("PDF".equalsIgnoreCase(convertPdf))
				options.setRenderFormat(59);
		}

		options.setOcrEnabled(contentConfig.getBoolean(true, enableOcrKey));
		// An os.arch containing "64", such as amd64 or x86_64, picks Tesseract64.dll; any other
		// value, or a missing property, picks Tesseract32.dll.
		String arch=System.getProperty("os.arch");
		boolean is64Bit=arch!=null&&arch.contains("64");
		String dllName = "Tesseract"+(is64Bit?"64":"32")+".dll";
		// The library path is the string from resolvePath("") followed by /WEB-INF/lib/ and the
		// chosen file name.
		String dllPath = contentConfig.resolvePath("")+"/WEB-INF/lib/"+dllName;
		options.setOcrDllPath(dllPath);
		options.setOcrLanguage(ocrLanguage);
		String tessDataPath = contentConfig.getString(tesseractDataPathKey);
		if (tessDataPath != null) {
			// A path that exists on disk is used as is; otherwise it is appended directly to
			// resolvePath("") with no separator added, so any needed slash must be in the
			// configured value.
			if(!new File(tessDataPath).exists()){ //Not an existing path, resolve it against the webapp.
				tessDataPath=contentConfig.resolvePath("")+tessDataPath;
			}
			options.setOcrEnginePath(tessDataPath);
		}
		// Per-format render properties and the ASCII attributes are built here, after the
		// DEFAULT_* parsing above has updated the instance fallbacks.
		configureRenderProperties(contentConfig, options);
		// for ASCII rendering
		configureAsciiAttributes(contentConfig, options);
		// set a user-defined content handler implementation
		options.setContentHandler(createContentHandler(contentConfig));
		// load the video image resource
		InputStream isVideo = contentConfig.openStream("/resources/video.svg");
		if (isVideo != null)
			options.setVideoImage(ClientServerIO.getBytes(isVideo));
	}

	/**
	 * An absent value or one matching none of the three names leaves the annotation output format
	 * as options already had it.
	 */
	private static void applyAnnotationOutputFormat(ContentConfig contentConfig,
			ConversionOptions options) {
		String annotationOutputFormat = contentConfig.getString(annotationOutputFormatKey);
		if (annotationOutputFormat == null)
			return;
		if (annotationOutputFormat.equalsIgnoreCase(quanelixAnnotationName))
			options.setAnnotationOutputFormat(quanelixAnnotationCode);
		else if (annotationOutputFormat.equalsIgnoreCase(quanelixBinaryAnnotationName))
			options.setAnnotationOutputFormat(quanelixBinaryAnnotationCode);
		else if (annotationOutputFormat.equalsIgnoreCase(filenetAnnotationName))
			options.setAnnotationOutputFormat(filenetAnnotationCode);
	}

	/**
	 * Load the configured OOXML licenses and set the OOXML intermediate formats.
	 * 
	 * @param contentConfig
	 *        the content config.
	 */
	private static void configureOoxml(ContentConfig contentConfig) {
		// The RasterMaster is created lazily, only when a license path or an intermediate format
		// key is configured.
		RasterMaster rm = null;
		int result;
		Logger logger = SnowLoggerFactory.getLogger(RetrievalConfigurator.class);
		// handle ODF license
		String configParameter = odfLicensePathKey;
		// The ODF key wins; the docx key is consulted only when the ODF key is absent, and
		// configParameter tracks which one was used so errors name it.
		String ooxmlResource = contentConfig.getString(configParameter);
		if (ooxmlResource == null) {
			// then else try the docx parameter
			ooxmlResource = contentConfig.getString(docxLicensePathKey);
			configParameter = docxLicensePathKey;
		}
		if (ooxmlResource != null) {
			if (rm == null)
				rm = new RasterMaster();
			// allow multiple license paths
			String[] extraPaths = ooxmlResource.split(",");

			// process the configured resources
			for (int i = 0; i < extraPaths.length; i++) {
				try {
					result = 0;
					InputStream licenseStream = null;
					try {
						ooxmlResource = extraPaths[i].trim();
						// Values beginning with http or www are opened as URLs; everything else is
						// first tried as a file path.
						if (ooxmlResource.startsWith("http") || ooxmlResource.startsWith("www")) {
							// read the resource as a URL
							URL odfLicenseURL = new URL(ooxmlResource);
							licenseStream = odfLicenseURL.openStream();
							result = rm.IMGLOW_set_ooxml_license_input_stream(licenseStream);
						} else {
							// read the resource as a file
							licenseStream = new DataInputStream(new FileInputStream(ooxmlResource));
							result = rm.IMGLOW_set_ooxml_license_input_stream(licenseStream);
						}
					} catch (FileNotFoundException fe) {
						logger.info("Could not find ODF license as file; attempting to read from a servlet resource");
						// try to read a servlet resource
						licenseStream = contentConfig.openStream(ooxmlResource);
						// A missing resource becomes an exception caught by the outer catch, which
						// logs the parameter name.
						if (licenseStream == null)
							throw new Exception("Error reading ODF license as a resource");
						result = rm.IMGLOW_set_ooxml_license_input_stream(licenseStream);
					} finally {
						// Closes whichever stream was opened, whether from a URL, a file or a
						// resource.
						if (licenseStream != null)
							licenseStream.close();
					}
					// Negative results other than -24 are logged with their ErrorCodes message;
					// zero, positive values and -24 are not.
					if (result != -24 && result < 0)
						logger.error("Error calling IMGLOW_set_ooxml_license: {}",
								ErrorCodes.getErrorMessage(result));
				} catch (Exception ex) {
					logger.error(
							"Error processing the web.xml parameter, {}. Multiple licenses should be separated by a comma.",
							configParameter);
				}
			}
		}
		// handle intermediate formats
		int outputFormat;
		// The xlsx intermediate format defaults to 59, becomes 84 for "xls", and is passed with
		// 95, the code whose properties the xlsx keys set in configureRenderProperties; with no
		// key, the call is skipped.
		ooxmlResource = contentConfig.getString(xlsxIntermediateFormatKey);
		outputFormat = 59;
		if (ooxmlResource != null) {
			if (rm == null)
				rm = new RasterMaster();
			if (ooxmlResource.equalsIgnoreCase(pdfFormatName))
				outputFormat = 59;
			else if (ooxmlResource.equalsIgnoreCase(xlsFormatName))
				outputFormat = 84;
			rm.IMGLOW_set_ooxml_intermediate_format(95, outputFormat);
		}
		// The docx intermediate format likewise defaults to 59, becomes 86 for "doc", and is
		// passed with 93, the code the docx keys configure.
		ooxmlResource = contentConfig.getString(docxIntermediateFormatKey);
		outputFormat = 59;
		if (ooxmlResource != null) {
			if (rm == null)
				rm = new RasterMaster();
			if (ooxmlResource.equalsIgnoreCase(pdfFormatName))
				outputFormat = 59;
			else if (ooxmlResource.equalsIgnoreCase(docFormatName))
				outputFormat = 86;
			rm.IMGLOW_set_ooxml_intermediate_format(93, outputFormat);
		}
	}

	/**
	 * Orientation chooses the base page size and line layout, then every field may be overridden
	 * by its ascii.* key. For Landscape with ascii.charsPerLine=100, the result is an 11000 by
	 * 8500 page with 100 characters per line and 60 lines.
	 */
	private void configureAsciiAttributes(ContentConfig contentConfig,
			ConversionOptions options) {
		AsciiAttributes asciiAttributes = new AsciiAttributes();
		if (landscapeValue.equalsIgnoreCase(contentConfig.getString(asciiOrientationKey))) {
			asciiAttributes.pageWidth = 11000;
			asciiAttributes.pageHeight = 8500;
			asciiAttributes.charsPerLine = landscapeCharsPerLine;
			asciiAttributes.linesPerPage = landscapeLinesPerPage;
		} else {
			asciiAttributes.pageWidth = defaultPageWidth;
			asciiAttributes.pageHeight = defaultPageHeight;
			asciiAttributes.charsPerLine = defaultCharsPerLine;
			asciiAttributes.linesPerPage = defaultLinesPerPage;
		}
		asciiAttributes.XDpi = contentConfig.getInt(defaultXDpi, asciiXDpiKey);
		asciiAttributes.YDpi = contentConfig.getInt(defaultYDpi, asciiYDpiKey);
		asciiAttributes.leftMargin = contentConfig.getInt(defaultLeftMargin, asciiLeftMarginKey);
		asciiAttributes.rightMargin = contentConfig.getInt(defaultRightMargin, asciiRightMarginKey);
		asciiAttributes.topMargin = contentConfig.getInt(defaultTopMargin, asciiTopMarginKey);
		asciiAttributes.bottomMargin = contentConfig.getInt(defaultBottomMargin, asciiBottomMarginKey);
		asciiAttributes.tabStop = contentConfig.getInt(defaultTabStop, asciiTabStopKey);
		// Page size, charsPerLine and linesPerPage fall back to the values just chosen by
		// orientation rather than to the default fields, so landscape survives unless these keys
		// are set.
		asciiAttributes.pageWidth = contentConfig.getInt(asciiAttributes.pageWidth, asciiPageWidthKey);
		asciiAttributes.pageHeight = contentConfig.getInt(asciiAttributes.pageHeight, asciiPageHeightKey);
		asciiAttributes.pointSize = contentConfig.getInt(defaultPointSize, asciiPointSizeKey);
		asciiAttributes.charsPerLine = contentConfig.getInt(asciiAttributes.charsPerLine, asciiCharsPerLineKey);
		asciiAttributes.linesPerPage = contentConfig.getInt(asciiAttributes.linesPerPage, asciiLinesPerPageKey);
		asciiAttributes.weight = contentConfig.getBoolean(defaultWeight, asciiWeightKey);
		asciiAttributes.italic = contentConfig.getBoolean(defaultItalic, asciiItalicKey);
		asciiAttributes.typeFace = contentConfig.getStringOrDefault(asciiTypeFaceKey, defaultTypeFace);
		asciiAttributes.lineSpacing = contentConfig.getInt(defaultLineSpacing, asciiLineSpacingKey);
		// charSpacing is read as a double, with the int default widened as its fallback.
		asciiAttributes.charSpacing = contentConfig.getDouble(defaultCharSpacing, asciiCharSpacingKey);
		options.setAsciiAttributes(asciiAttributes);
	}

	/**
	 * Set the render properties of each format.
	 * @param config the {@link ContentConfig}.
	 * @param options the conversion options.
	 */
	private static void configureRenderProperties(ContentConfig config, ConversionOptions options) {
		// Each format code gets properties from its own set of keys; formats without a size pass
		// the literal key "null" for width and height, so those stay 0.0 unless a parameter by
		// that name exists.
		options.setFormat82Properties(createFormatRenderProperties(config, htmlBitDepthKey, htmlDpiKey,
				htmlFormatKey, htmlWidthKey, htmlHeightKey));
		options.setFormat59Properties(createFormatRenderProperties(config, pdfBitDepthKey, pdfDpiKey,
				pdfFormatKey, "null", "null"));
		options.setFormat84Properties(createFormatRenderProperties(config, xlsBitDepthKey, xlsDpiKey,
				xlsFormatKey, xlsWidthKey, xlsHeightKey));
		options.setFormat95Properties(createFormatRenderProperties(config, xlsxBitDepthKey,
				xlsxDpiKey, xlsxFormatKey, xlsxWidthKey, xlsxHeightKey));
		options.setFormat93Properties(createFormatRenderProperties(config, docxBitDepthKey,
				docxDpiKey, docxFormatKey, "null", "null"));
		options.setFormat85Properties(createFormatRenderProperties(config, pptBitDepthKey, pptDpiKey,
				pptFormatKey, "null", "null"));
		options.setFormat86Properties(createFormatRenderProperties(config, wordBitDepthKey, wordDpiKey,
				wordFormatKey, "null", "null"));
		options.setFormat87Properties(createFormatRenderProperties(config, rtfBitDepthKey, rtfDpiKey,
				rtfFormatKey, "null", "null"));
		options.setFormat57Properties(createFormatRenderProperties(config, pclBitDepthKey, pclDpiKey,
				pclFormatKey, "null", "null"));
		options.setFormat49Properties(createFormatRenderProperties(config, modcaBitDepthKey,
				modcaDpiKey, modcaFormatKey, "null", "null"));
		options.setFormat24Properties(createFormatRenderProperties(config, iocaBitDepthKey, iocaDpiKey,
				iocaFormatKey, "null", "null"));
	}

	/**
	 * read format data from the content config
	 * 
	 * @return the resulting properties
	 */
	public static FormatRenderProperties createFormatRenderProperties(ContentConfig contentConfig,
			String bitDepthKey, String dpiKey, String formatKey, String widthKey, String heightKey) {
		// Properties start at bit depth 1, 300 dpi, format 43 and a 0.0 by 0.0 size; each
		// configured key then replaces one value.
		Logger logger = SnowLoggerFactory.getLogger(RetrievalConfigurator.class);
		final int defaultBitDepth = 1;
		final int dpi = 300;
		final int format = 43;
		FormatRenderProperties frmProperties;
		frmProperties = new FormatRenderProperties(defaultBitDepth, dpi, format, 0.0, 0.0);
		// A single try covers all five keys, so a parse failure keeps the values set so far and
		// leaves the rest at their defaults: bit depth "8" with dpi "abc" gives 8, 300 and format
		// 43.
		try {
			// check for a configured bit-depth in the config parameter
			String bitDepthStr = contentConfig.getString(bitDepthKey);
			if (bitDepthStr != null) {
				int bitDepthInt = Integer.parseInt(bitDepthStr);
				logger.info("{}: Setting bit Depth to {}", bitDepthKey, bitDepthInt);
				frmProperties.setBitDepth(bitDepthInt);
			}
			// check for a configured dpi in the config parameter
			String dpiStr = contentConfig.getString(dpiKey);
			if (dpiStr != null) {
				int dpiInt = Integer.parseInt(dpiStr);
				logger.info("{}: Setting dpi to {}", dpiKey, dpiInt);
				frmProperties.setDpi(dpiInt);
			}
			// check for a configured format in the config parameter
			String formatString = contentConfig.getString(formatKey);
			if (formatString != null) {
				// treat JPG as JPEG
				if ("JPG".equalsIgnoreCase(formatString)) {
					logger.trace("Format String: {}", formatString);
					formatString = "JPEG";
				}
				Format formatObj = FormatHash.getInstance().getFormat(formatString.trim());
				// An unrecognised format name is logged and the render format stays 43.
				if (formatObj == null) {
					logger.error("Format {} not recognized", formatString);
				} else {
					int formatInt = formatObj.getFormatCode();
					logger.info("Setting format to {}, {}", formatString, formatInt);
					frmProperties.setRenderFormat(formatInt);
				}
			}
			// check for a configured width, in inches
			String widthString = contentConfig.getString(widthKey);
			if (widthString != null) {
				// Width and height are parsed as doubles and logged as inches despite the Int in
				// the variable names.
				double widthInt = Double.parseDouble(widthString);
				logger.info("{}: Setting page width to {} inches", widthKey, widthInt);
				frmProperties.setWidth(widthInt);
			}
			// check for a configured height, in inches
			String heightString = contentConfig.getString(heightKey);
			if (heightString != null) {
				double heightInt = Double.parseDouble(heightString);
				logger.info("{}: Setting page height to {} inches", heightKey, heightInt);
				frmProperties.setHeight(heightInt);
			}
		} catch (Exception ex) {
			logger.error("Exception while getting format rendering properties", ex);
		}
		return frmProperties;
	}

	/**
	 * Class used when no contentHandlerClass key is set; subclasses can override this to change
	 * the default.
	 */
	protected String getDefaultContentHandlerClassName() {
		return FileContentHandler.class.getName();
	}

	/**
	 * Instantiate the configured content handler class, or the default one
	 * 
	 * @return the ContentHandler (if any)
	 */
	protected ContentHandler createContentHandler(ContentConfig contentConfig) {
		// The configured class name replaces the default when present, and the class is loaded and
		// initialised through the thread's context class loader.
		Object handler = null;
		String contentHandlerClassName = getDefaultContentHandlerClassName();
		try {
			// check for a configured content handler class
			String configureClassName = contentConfig.getString(contentHandlerClassKey);
			if (configureClassName != null) {
				contentHandlerClassName = configureClassName;
			}
			// either instantiate our default class or try to instantiate the
			// configured ContentHandler class
			Class<?> contentHandlerClass = Class.forName(contentHandlerClassName, true, Thread
					.currentThread().getContextClassLoader());
			logger.info("Using class {} for content retrieval.", contentHandlerClassName);
			// get the handler instance and initialize it
			handler = contentHandlerClass.getConstructors()[0].newInstance();
			// handler is assigned before init, so if init throws, the logged, uninitialised
			// instance is still wrapped and returned.
			initContentHandler(handler, contentConfig);
		} catch (Exception ex) {
			// Any failure is logged rather than rethrown; the wrapper is built even when handler
			// is null.
			logger.error("Exception while setting content retrieval class", ex);
		}
		// wrap our content handler with a wrapper.
		return wrapContentHandler(handler);
	}

	/**
	 * Initialize the handler with the servlet config, if the content config provides one.
	 * @param handler the content handler.
	 * @param contentConfig the content config.
	 * @throws VirtualViewerAPIException
	 */
	public void initContentHandler(Object handler, ContentConfig contentConfig)
			throws VirtualViewerAPIException {
		// Init runs only when the config comes from a servlet; the handler is then cast to
		// VirtualViewerContentHandlerInterface, and a handler that does not implement it throws
		// ClassCastException, which createContentHandler catches and logs.
		if (contentConfig instanceof ServletResourceProvider) {
			ServletConfig config = ((ServletResourceProvider) contentConfig).getConfig();
			((VirtualViewerContentHandlerInterface) handler).init(config);
		}
	}

	/**
	 * Wrap the user specified content handler.
	 * 
	 * @param handler
	 *        the content handler.
	 * @return the content handler.
	 */
	public ContentHandler wrapContentHandler(Object handler) {
		// The adapter wraps the raw handler object and is itself wrapped by TimingContentHandler,
		// which is what callers receive.
		return new TimingContentHandler(new ContentHandlerAdapter(handler));
	}

}
