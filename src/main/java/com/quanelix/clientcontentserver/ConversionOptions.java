/*
 * Holds mutable conversion settings and answers per-format lookups from them. Eleven
 * FormatRenderProperties fields back the getBitDepthForFormat, getDpiForFormat, getWidthForFormat,
 * getHeightForFormat and getRenderFormatForPage switches. Formats without a dedicated field fall
 * back to a general field, to 0, or to a value chosen from the page and the RasterMaster. Each
 * lookup dereferences the matching properties field, so that field must be set before a page of
 * its format is looked up. The three apply methods copy overlay, font map and exchange-info
 * settings into a RasterMaster, while the cache and OCR fields are only stored and returned.
 */
package com.quanelix.clientcontentserver;

import Snow.FormatHash;

import com.quanelix.common.utils.FormatRenderProperties;
import com.quanelix.common.utils.RasterMaster;
import com.quanelix.rastermaster.AsciiAttributes;
import com.quanelix.cache.PageData;

import org.ehcache.Cache;

/**
 * Holds the conversion settings read from the configuration, with the content handler, the
 * caches and the OCR settings. None of the shown members synchronize.
 */
public class ConversionOptions {

	/**
	 * Initial bitDepth. Until setBitDepth is called, getBitDepthForFormat returns this value for
	 * any format outside its switch.
	 */
	private static final int DEFAULT_BIT_DEPTH = 1;
	/**
	 * Initial dpi. getDpiForFormat returns it for formats that have neither their own properties
	 * nor the case for format 38.
	 */
	public static final int DEFAULT_DPI = 300;
	/**
	 * Marker for "no value configured". jpegQuality starts at it, and nothing in this class
	 * replaces it with a default.
	 */
	public static final int UNSET = -1;
	/**
	 * The thumbnail defaults are independent of the page settings, so calling setDpi or
	 * setBitDepth does not move thumbnailDpi or thumbnailBitDepth.
	 */
	private static final int DEFAULT_THUMBNAIL_DPI = 60;
	private static final int DEFAULT_THUMBNAIL_BIT_DEPTH = 24;
	private static final int DEFAULT_THUMB_BYTE_ESTIMATE = 6000;
	/**
	 * Starting value of errorMessageFormat. The class stores and returns the pattern as given and
	 * never expands its % tokens.
	 */
	private static final String ERROR_MESSAGE_FORMAT_DEFAULT = "%errorMessage: documentId:%documentId";

	private boolean pixelLimitForVector = true;
	private boolean showExchangeInfo = true;
	private String fontMapPath;
	private int bitDepth = DEFAULT_BIT_DEPTH;
	private int dpi = DEFAULT_DPI;
	/**
	 * General render format. getRenderFormatForPage does not read it, because its fallback
	 * computes a value from the page and the RasterMaster instead.
	 */
	private int renderFormat = 43;
	private String overlayPath;
	private String overlayParameters;
	private boolean multipageVectorPdf = true;
	private boolean extractTiffJpeg = false;
	private boolean extractTiff = true;
	private boolean extractJpeg = true;
	private boolean vectorPdf = false;
	/**
	 * Starts false, so appliesPixelLimit returns false for every format until this is set, even
	 * though pixelLimitForVector starts true.
	 */
	private boolean pixelLimitSet = false;
	private int thumbByteEstimate = DEFAULT_THUMB_BYTE_ESTIMATE;
	private int jpegQuality = UNSET;
	private int thumbnailDpi = DEFAULT_THUMBNAIL_DPI;
	private int thumbnailBitDepth = DEFAULT_THUMBNAIL_BIT_DEPTH;
	private String cacheKeyComponents;
	private String errorMessageFormat = ERROR_MESSAGE_FORMAT_DEFAULT;
	/**
	 * The per-format render properties start null and are filled through their setters. Any lookup
	 * for a format they serve dereferences them, so an unset field makes that lookup throw
	 * NullPointerException.
	 */
	private FormatRenderProperties format82Properties;
	private FormatRenderProperties format59Properties;
	private FormatRenderProperties format84Properties;
	private FormatRenderProperties format95Properties;
	private FormatRenderProperties format93Properties;
	/**
	 * Also serves format 100 in every lookup switch, because both cases share one branch.
	 */
	private FormatRenderProperties format85Properties;
	private FormatRenderProperties format86Properties;
	private FormatRenderProperties format87Properties;
	/**
	 * Also serves format 76 in every lookup switch, because both cases share one branch.
	 */
	private FormatRenderProperties format57Properties;
	private FormatRenderProperties format49Properties;
	private FormatRenderProperties format24Properties;
	private ContentHandler contentHandler;
	/**
	 * Read only by getDpiForFormat, which takes its XDpi field for format 38. That lookup throws
	 * NullPointerException if this was never set.
	 */
	private AsciiAttributes asciiAttributes;
	private int annotationOutputFormat = 0;
	private boolean splitLayersByPage;
	/**
	 * No method in this class reads from or writes to the caches. They are held here so other code
	 * can reach them through the getters.
	 */
	private ContentCache<DocumentIdAndContent> documentCache;
	private ContentCache<byte[]> dataCache;
	private Cache<String, Boolean> existenceCache;
	/**
	 * The OCR settings are only held here. ocrEnabled does not gate the path or language getters,
	 * which return their values whatever its state.
	 */
	private boolean ocrEnabled = false;
	private String ocrDllPath;
	private String ocrEnginePath;
	private String ocrLanguage;
	private int sparsePageCount = 10;
	private byte[] videoImage = null;

	public ContentHandler getContentHandler() {
		return contentHandler;
	}

	public void setContentHandler(ContentHandler handler) {
		contentHandler = handler;
	}

	public boolean isPixelLimitForVector() {
		return pixelLimitForVector;
	}

	public void setPixelLimitForVector(boolean value) {
		pixelLimitForVector = value;
	}

	public String getFontMapPath() {
		return fontMapPath;
	}

	public AsciiAttributes getAsciiAttributes() {
		return asciiAttributes;
	}

	public void setAsciiAttributes(AsciiAttributes attributes) {
		asciiAttributes = attributes;
	}

	public void setFontMapPath(String fontMapPath) {
		this.fontMapPath = fontMapPath;
	}

	public void setShowExchangeInfo(boolean value) {
		showExchangeInfo = value;
	}

	public boolean isShowExchangeInfo() {
		return showExchangeInfo;
	}

	public int getBitDepth() {
		return bitDepth;
	}

	public void setBitDepth(int value) {
		bitDepth = value;
	}

	public int getDpi() {
		return dpi;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public int getRenderFormat() {
		return renderFormat;
	}

	public void setRenderFormat(int value) {
		renderFormat = value;
	}

	public String getOverlayPath() {
		return overlayPath;
	}

	public void setOverlayPath(String value) {
		overlayPath = value;
	}

	public String getOverlayParameters() {
		return overlayParameters;
	}

	public void setOverlayParameters(String value) {
		overlayParameters = value;
	}

	public boolean isMultipageVectorPdf() {
		return multipageVectorPdf;
	}

	public void setMultipageVectorPdf(boolean value) {
		multipageVectorPdf = value;
	}

	public boolean isExtractTiffJpeg() {
		return extractTiffJpeg;
	}

	public void setExtractTiffJpeg(boolean value) {
		extractTiffJpeg = value;
	}

	public boolean isExtractTiff() {
		return extractTiff;
	}

	public void setExtractTiff(boolean value) {
		extractTiff = value;
	}
	public boolean isExtractJpeg() {
		return extractJpeg;
	}

	public void setExtractJpeg(boolean value) {
		extractJpeg = value;
	}

	public boolean isVectorPdf() {
		return vectorPdf;
	}

	public void setVectorPdf(boolean value) {
		vectorPdf = value;
	}

	public boolean isPixelLimitSet() {
		return pixelLimitSet;
	}

	public void setPixelLimitSet(boolean value) {
		pixelLimitSet = value;
	}

	public int getThumbByteEstimate() {
		return thumbByteEstimate;
	}

	public void setThumbByteEstimate(int value) {
		thumbByteEstimate = value;
	}

	public int getJpegQuality() {
		return jpegQuality;
	}

	public void setJpegQuality(int value) {
		jpegQuality = value;
	}

	public int getThumbnailDpi() {
		return thumbnailDpi;
	}

	public void setThumbnailDpi(int value) {
		thumbnailDpi = value;
	}

	public int getThumbnailBitDepth() {
		return thumbnailBitDepth;
	}

	public void setThumbnailBitDepth(int value) {
		thumbnailBitDepth = value;
	}

	public String getCacheKeyComponents() {
		return cacheKeyComponents;
	}

	public void setCacheKeyComponents(String value) {
		cacheKeyComponents = value;
	}

	public FormatRenderProperties getFormat93Properties() {
		return format93Properties;
	}

	public void setFormat93Properties(FormatRenderProperties renderProperties) {
		format93Properties = renderProperties;
	}

	public FormatRenderProperties getFormat59Properties() {
		return format59Properties;
	}
	public FormatRenderProperties getFormat82Properties() {
		return format82Properties;
	}
	public void setFormat59Properties(FormatRenderProperties renderProperties) {
		format59Properties = renderProperties;
	}

	public void setFormat82Properties(FormatRenderProperties renderProperties) {
		format82Properties = renderProperties;
	}

	public FormatRenderProperties getFormat84Properties() {
		return format84Properties;
	}

	public void setFormat84Properties(FormatRenderProperties renderProperties) {
		format84Properties = renderProperties;
	}

	public FormatRenderProperties getFormat95Properties() {
		return format95Properties;
	}

	public void setFormat95Properties(FormatRenderProperties renderProperties) {
		format95Properties = renderProperties;
	}

	public FormatRenderProperties getFormat85Properties() {
		return format85Properties;
	}

	public void setFormat85Properties(FormatRenderProperties renderProperties) {
		format85Properties = renderProperties;
	}

	public FormatRenderProperties getFormat86Properties() {
		return format86Properties;
	}

	public void setFormat86Properties(FormatRenderProperties renderProperties) {
		format86Properties = renderProperties;
	}

	public FormatRenderProperties getFormat87Properties() {
		return format87Properties;
	}

	public void setFormat87Properties(FormatRenderProperties renderProperties) {
		format87Properties = renderProperties;
	}

	public FormatRenderProperties getFormat57Properties() {
		return format57Properties;
	}

	public void setFormat57Properties(FormatRenderProperties renderProperties) {
		format57Properties = renderProperties;
	}

	public FormatRenderProperties getFormat49Properties() {
		return format49Properties;
	}

	public void setFormat49Properties(FormatRenderProperties renderProperties) {
		format49Properties = renderProperties;
	}

	public FormatRenderProperties getFormat24Properties() {
		return format24Properties;
	}

	public void setFormat24Properties(FormatRenderProperties renderProperties) {
		format24Properties = renderProperties;
	}

	// Formats with their own render properties use those; all others fall back to the general setting.
	public int getBitDepthForFormat(int format) {
		int ret = 0;
		// Format 100 shares the format 85 properties, and 76 shares the format 57 ones. Format 38
		// has no case here, so it gets the general bitDepth even though getDpiForFormat treats it
		// specially.
		switch (format) {
			case 100:
			case 85:
				ret = format85Properties.getBitDepth();
				break;
			case 59:
				ret = format59Properties.getBitDepth();
				break;
			case 82:
				ret = format82Properties.getBitDepth();
				break;
			case 84:
				ret = format84Properties.getBitDepth();
				break;
			case 95:
				ret = format95Properties.getBitDepth();
				break;
			case 93:
				ret = format93Properties.getBitDepth();
				break;
			case 86:
				ret = format86Properties.getBitDepth();
				break;
			case 87:
				ret = format87Properties.getBitDepth();
				break;
			case 57:
			case 76:
				ret = format57Properties.getBitDepth();
				break;
			case 49:
				ret = format49Properties.getBitDepth();
				break;
			case 24:
				ret = format24Properties.getBitDepth();
				break;
			default:
				ret = bitDepth;
				break;
		}
		return ret;
	}

	/**
	 * Uses the same mapping as getBitDepthForFormat, plus format 38, which takes the XDpi value of
	 * asciiAttributes. For example, with dpi left at 300, format 38 gives asciiAttributes.XDpi,
	 * while an unmapped format such as 10 gives 300.
	 */
	public int getDpiForFormat(int format) {
		int ret = 0;
		switch (format) {
			case 100:
			case 85:
				ret = format85Properties.getDpi();
				break;
			case 59:
				ret = format59Properties.getDpi();
				break;
			case 82:
				ret = format82Properties.getDpi();
				break;
			case 84:
				ret = format84Properties.getDpi();
				break;
			case 95:
				ret = format95Properties.getDpi();
				break;
			case 93:
				ret = format93Properties.getDpi();
				break;
			case 86:
				ret = format86Properties.getDpi();
				break;
			case 87:
				ret = format87Properties.getDpi();
				break;
			case 57:
			case 76:
				ret = format57Properties.getDpi();
				break;
			case 49:
				ret = format49Properties.getDpi();
				break;
			case 24:
				ret = format24Properties.getDpi();
				break;
			case 38:
				ret = asciiAttributes.XDpi;
				break;
			default:
				ret = dpi;
				break;
			}
		return ret;
	}

	/**
	 * Has no general fallback. Any format outside the switch, including 38, yields 0, so callers
	 * cannot tell an unmapped format from a configured width of zero.
	 */
	public double getWidthForFormat(int format) {
		double ret = 0;
		switch (format) {
			case 100:
			case 85:
				ret = format85Properties.getWidth();
				break;
			case 59:
				ret = format59Properties.getWidth();
				break;
			case 82:
				ret = format82Properties.getWidth();
				break;
			case 84:
				ret = format84Properties.getWidth();
				break;
			case 95:
				ret = format95Properties.getWidth();
				break;
			case 93:
				ret = format93Properties.getWidth();
				break;
			case 86:
				ret = format86Properties.getWidth();
				break;
			case 87:
				ret = format87Properties.getWidth();
				break;
			case 57:
			case 76:
				ret = format57Properties.getWidth();
				break;
			case 49:
				ret = format49Properties.getWidth();
				break;
			case 24:
				ret = format24Properties.getWidth();
				break;
			default:
				break;
			}
		return ret;
	}

	/**
	 * Mirrors getWidthForFormat, returning 0 for every format without dedicated properties.
	 */
	public double getHeightForFormat(int format) {
		double ret = 0;
		switch (format) {
			case 100:
			case 85:
				ret = format85Properties.getHeight();
				break;
			case 59:
				ret = format59Properties.getHeight();
				break;
			case 82:
				ret = format82Properties.getHeight();
				break;
			case 84:
				ret = format84Properties.getHeight();
				break;
			case 95:
				ret = format95Properties.getHeight();
				break;
			case 93:
				ret = format93Properties.getHeight();
				break;
			case 86:
				ret = format86Properties.getHeight();
				break;
			case 87:
				ret = format87Properties.getHeight();
				break;
			case 57:
			case 76:
				ret = format57Properties.getHeight();
				break;
			case 49:
				ret = format49Properties.getHeight();
				break;
			case 24:
				ret = format24Properties.getHeight();
				break;
			default:
				break;
			}
		return ret;
	}

	/**
	 * Switches on the page's own format. rm is consulted only in the default branch, so for mapped
	 * formats its state has no effect on the result.
	 */
	public int getRenderFormatForPage(RasterMaster rm, PageData pd) {
		int ret = 0;
		switch (pd.getFormat()) {
			case 100:
			case 85:
				ret = format85Properties.getRenderFormat();
				break;
			case 59:
				ret = format59Properties.getRenderFormat();
				break;
			case 82:
				ret = format82Properties.getRenderFormat();
				break;
			case 84:
				ret = format84Properties.getRenderFormat();
				break;
			case 95:
				ret = format95Properties.getRenderFormat();
				break;
			case 93:
				ret = format93Properties.getRenderFormat();
				break;
			case 86:
				ret = format86Properties.getRenderFormat();
				break;
			case 87:
				ret = format87Properties.getRenderFormat();
				break;
			case 57:
			case 76:
				ret = format57Properties.getRenderFormat();
				break;
			case 49:
				ret = format49Properties.getRenderFormat();
				break;
			case 24:
				ret = format24Properties.getRenderFormat();
				break;
			default:
				// Pick the output format from the image's bit depth and source format
				if (rm.getBitsPerPixel() == 1) {
					ret = 10;
				} else if (pd.getFormat() == 55) {
					ret = 9;
				} else {
					ret = 13;
				}
				break;
			}
		return ret;
	}

	// Whether the configured pixel limit applies to pages of this format.
	public boolean appliesPixelLimit(int format) {
		// pixelLimitSet is the master switch. When it is false, pixelLimitForVector is never
		// consulted.
		if (!pixelLimitSet) {
			return false;
		}
		// Non-vector formats return true whenever pixelLimitSet is on, and pixelLimitForVector gates
		// only vector formats. For example, with pixelLimitSet on and pixelLimitForVector off, a
		// non-vector format gives true and a vector format gives false.
		return !FormatHash.getInstance().isVectorFormat(format) || pixelLimitForVector;
	}

	/**
	 * Each setting is pushed only when non-null, so a null field leaves whatever rm already holds
	 * in place. The two settings are independent, and either can be sent without the other.
	 */
	public void applyOverlaySettings(RasterMaster rm) {
		if (overlayPath != null) {
			rm.IMGLOW_set_overlay_path(overlayPath);
		}
		if (overlayParameters != null) {
			rm.IMGLOW_set_overlay_parameters(overlayParameters);
		}
	}

	/**
	 * Follows the same null rule as applyOverlaySettings: a null path skips the call entirely.
	 */
	public void applyFontMapPath(RasterMaster rm) {
		if (fontMapPath != null) {
			rm.IMGLOW_set_fontmap_path(fontMapPath);
		}
	}

	/**
	 * Unlike the other apply methods, this one calls rm every time, since the boolean has no unset
	 * state. It defaults to true.
	 */
	public void applyShowExchangeInfo(RasterMaster rm) {
		rm.setShowExchangeInfo(showExchangeInfo);
	}

	public String getErrorMessageFormat() {
		return errorMessageFormat;
	}

	/**
	 * Accepts any string, including null. A null value is returned as null by the getter, and the
	 * default pattern is not restored.
	 */
	public void setErrorMessageFormat(String errorMessage) {
		errorMessageFormat = errorMessage;
	}

	public void setAnnotationOutputFormat(int value) {
		annotationOutputFormat = value;
	}

	public int getAnnotationOutputFormat() {
		return annotationOutputFormat;
	}

	public void setSplitLayersByPage(boolean value) {
		splitLayersByPage = value;
	}

	public boolean isSplitLayersByPage() {
		return splitLayersByPage;
	}

	public void setDocumentCache(ContentCache<DocumentIdAndContent> documents) {
		documentCache = documents;
	}

	public ContentCache<DocumentIdAndContent> getDocumentCache() {
		return documentCache;
	}

	public void setDataCache(ContentCache<byte[]> data) {
		dataCache = data;
	}

	public ContentCache<byte[]> getDataCache() {
		return dataCache;
	}

	/**
	 * The keys are strings mapped to Boolean flags. This class only holds the reference and never
	 * queries the cache itself.
	 */
	public void setExistenceCache(Cache<String, Boolean> cache) {
		existenceCache = cache;
	}

	public Cache<String, Boolean> getExistenceCache() {
		return existenceCache;
	}

	public boolean isOcrEnabled() {
		return ocrEnabled;
	}

	public void setOcrEnabled(boolean value) {
		ocrEnabled = value;
	}

	public String getOcrDllPath() {
		return ocrDllPath;
	}

	public void setOcrDllPath(String path) {
		ocrDllPath = path;
	}

	public String getOcrEnginePath() {
		return ocrEnginePath;
	}

	public void setOcrEnginePath(String path) {
		ocrEnginePath = path;
	}

	public String getOcrLanguage() {
		return ocrLanguage;
	}

	public void setOcrLanguage(String value) {
		ocrLanguage = value;
	}

	/**
	 * Stored as given with no range check, so zero or negative values pass through unchanged to
	 * whoever reads getSparsePageCount.
	 */
	public void setSparsePageCount(int value) {
		sparsePageCount = value;
	}

	public int getSparsePageCount() {
		return sparsePageCount;
	}

	public byte[] getVideoImage() {
		return videoImage;
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array show through
	 * getVideoImage.
	 */
	public void setVideoImage(byte[] data) {
		videoImage = data;
	}
}
