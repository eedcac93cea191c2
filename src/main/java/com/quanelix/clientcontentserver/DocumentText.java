package com.quanelix.clientcontentserver;

import Snow.IMG_RECT;
import Snow.SNBD_SEARCH_RESULT;

import com.quanelix.common.utils.LRUByteLimitedHashtable;
import com.quanelix.common.utils.RasterMaster;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.cache.NamedRect;
import com.quanelix.rastermaster.SnowDoc;
import com.quanelix.rastermaster.exceptions.SnowException;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Static helpers that turn extracted page text into strings, on-screen rectangles and search
 * results, sharing one per-page cache of the raw extracted bytes.
 */
public class DocumentText {

	protected final static int MAX_CACHE_BYTES = 1000000;
	private static Logger LOG = SnowLoggerFactory
			.getLogger(DocumentText.class);

	/**
	 * Created by the first cacheText call. While it is null, lookups return an empty array and
	 * removals do nothing.
	 */
	private static LRUByteLimitedHashtable<String, byte[]> textCache;

	/**
	 * Replacements for the characters from 128 on: index 0 for plain output, index 1 for HTML output.
	 * An empty entry means the character is written as a numeric entity.
	 */
	protected static final String[][] rawEntityTable = { { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "\ufffd", "&mdash;" }, { "-", "&ndash;" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "\"", "\"" }, { "\"", "\"" }, { "", "" }, { "'", "'" },
			{ "", "" }, { "", "" }, { "fi", "fi" }, { "fl", "fl" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "\ufffd", "&cent;" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "\ufffd", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "\ufffd", "&yen;" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "\"" }, { "", "\"" }, { "", "'" },
			{ "", "'" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "\ufffd", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" } };

	private DocumentText() {
	}
	
	/** Returns whether an HTML entity for this character is followed by a left-to-right mark. */
	public static boolean needsLrm(int charAsInt) {
		// Only code points above 1400 get the mark: 1500 becomes "&#1500;&lrm;", while 1400
		// becomes "&#1400;".
		if (charAsInt > 1400)
			return true;

		return false;
	}

	/**
	 * Encodes the character identified by <i>charCode</i> for output either to JSON (<i>asHTML</i> is
	 * <code>false</code>) or to HTML
	 */
	public static String encodeChar(int charCode, boolean asHTML) {
		// Code 61623 is always written as 8226, and every later check uses the mapped code.
		int code = charCode == 61623 ? 8226 : charCode;
		if (asHTML) {
			// Only codes from 0x80 up to 0x80 + table length - 1 are looked up, at index code -
			// 0x80, so 0x80 reads row 0.
			if (code > 0x7f && code < rawEntityTable.length + 0x80) {
				String replacement = rawEntityTable[code - 0x80][1];
				// An empty HTML entry falls back to a decimal entity, "&#" + code + ";".
				if ("".equals(replacement)) {
					replacement = "&#" + code + ";";
				}
				return replacement;
			} else {
				// Codes outside the table, including ASCII, become a decimal entity.
				String replacement = "&#" + code + ";";
				if (needsLrm(code)) {
					replacement += "&lrm;";
				}
				return replacement;
			}
		} else {
			// Unicode Code point escape
			if (code > 0x7f && code < rawEntityTable.length + 0x80) {
				// Plain output also falls back to a decimal entity when the entry is empty.
				String replacement = rawEntityTable[code - 0x80][0];
				if ("".equals(replacement)) {
					replacement = "&#" + code + ";";
				}
				return replacement;
			} else {
				return String.format("\\u%04x", code);
			}
		}
	}

	/**
	 * Compares each byte as a single-byte char. A marker that would run past the end of data never
	 * matches.
	 */
	private static boolean matchesAt(byte[] data, String start, int pos) {
		for (int i = 0; i < start.length(); i++) {
			if (pos + i >= data.length)
				return false;

			if ((char) data[pos + i] != start.charAt(i))
				return false;
		}

		return true;
	}

	/**
	 * Decodes the given raw text data for output either to JSON (<i>decodeChars</i> is
	 * <code>false</code>) or to HTML
	 */
	public static String decodeTextBytes(byte[] data, boolean decodeChars) {
		StringBuilder sb = new StringBuilder(data.length);

		boolean foundText = false;
		boolean foundImage = false;

		// Outside any block, each byte is one character. After "%%SOTU", each character is two
		// bytes, low byte first. Image blocks are skipped until "%%EOI". "%%%%EOF" outside an
		// image ends decoding.
		for (int pos = 0; pos < data.length; pos++) {
			if (!foundImage && matchesAt(data, "%%SOTU", pos)) {
				sb.append("%%SOTU\n");
				foundText = true;
				// Together with the loop increment, pos moves 8 bytes past the start of the
				// marker.
				pos += 7;
			}
			// Image-start and end-of-file markers are only recognised outside an image block, so
			// matching bytes inside image data are ignored.
			if (!foundImage && matchesAt(data, "%%%%SOI", pos)) {
				foundImage = true;
			} else if (!foundImage && matchesAt(data, "%%%%EOF", pos)) {
				break;
			}
			if (foundText && matchesAt(data, "%%EOT", pos)) {
				foundText = false;
			}
			if (foundImage && matchesAt(data, "%%EOI", pos)) {
				foundImage = false;
			}
			if (foundText || foundImage) {
				// image data is skipped; text data holds two-byte characters
				if (foundText && !foundImage) {
					int c = data[pos] & 0xff;
					// A low byte of 10 ends the text block and is kept as a newline, and no second
					// byte is read for it.
					if (c == 10) {
						foundText = false;
						sb.append((char) data[pos]);
					}
					if (foundText) {
						pos++;
						// The low byte comes first: bytes 0x41, 0x00 give 0x0041.
						c = ((data[pos] & 0xff) << 8) + c;

						if (decodeChars) {
							sb.append(encodeChar(c, true));
						} else {
							sb.append((char) c);
						}
					}
				}

			} else {
				int c = data[pos] & 0xff;
				// Bytes above 127 go through encodeChar, and zero bytes are dropped.
				if (c > 127 || c < 0) {
					sb.append(encodeChar(c, decodeChars));
				} else if (c > 0) {
					sb.append((char) data[pos]);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Creates a list containing the text of <code>page</code> and positions of the text on screen.
	 * The rects are converted to a page resolution of <code>dpi</code>.
	 */
	public static NamedRect[] getTextRects(DocumentIdAndContent dc,
			SnowDoc doc, int page, int dpi, DataInputStream data, int format,
			boolean decodeChars, double dOffsetX, double dOffsetY) {

		LOG.trace("getTextRects: {} for page {}", dc.getDocumentId(), page);

		List<NamedRect> rectList = new ArrayList<NamedRect>();
		IMG_RECT rect;

		// Text comes from the shared cache when present. A null or empty result gives an empty
		// array.
		byte[] info = getPageText(dc, doc, data, page, dpi, format, false,
				dOffsetX, dOffsetY);

		if (info == null || info.length == 0) {
			LOG.info("No Text found in this document");
			return new NamedRect[0];
		}

		// If decoding throws, page_info stays empty, the split yields one segment and no rects are
		// returned.
		String page_info = "";
		try {
			page_info = DocumentText.decodeTextBytes(info, decodeChars);
		} catch (Exception e) {
			LOG.error("getTextRects: error while converting bytes to string", e);
		}

		// Now, we will extract all text rect information - the key is
		// Xpos.:
		String[] text_segments = page_info.split("/Xpos ");

		// Segment 0 precedes the first "/Xpos " and holds no rect. Each later segment has x on
		// line 0, prefixed y, width and height on lines 1 to 3, and the text on line 5.
		for (int i = 1; i < text_segments.length; i++) {
			String ts = text_segments[i];

			// data entries:
			String[] segs = ts.split("\n");

			// A segment with fewer than six lines, or with an unparsable number, throws out of
			// this method.
			String text = segs[5];
			// Xpos Ypos width height
			float xpos = Float.parseFloat(segs[0]);
			float ypos = Float.parseFloat(segs[1].substring(5).trim());
			float width = Float.parseFloat(segs[2].substring(6).trim());
			float height = Float.parseFloat(segs[3].substring(6).trim());

			// The top becomes ypos - 0.85 * height: ypos 100 and height 20 give 83.
			ypos += height * 0.15;
			ypos -= height;

			// Converts points at 72 per inch to pixels, truncating: 144 pt at 150 dpi is 300 px.
			int x = (int) (xpos / 72 * dpi);
			int y = (int) (ypos / 72 * dpi);
			int w = (int) (width / 72 * dpi);
			int h = (int) (height / 72 * dpi);
			
			rect = new IMG_RECT();
			rect.left = x;
			rect.top = y;
			rect.right = x + w;
			rect.bottom = y + h;

			rectList.add(new NamedRect(text, rect));
		}

		NamedRect info2[] = new NamedRect[rectList.size()];
		for (int i = 0; i < rectList.size(); i++) {
			info2[i] = rectList.get(i);
		}
		return info2;
	}

	/**
	 * Returns whether page <code>page</code> contains readable text.
	 * 
	 * @param r
	 *            the RasterMaster object to use for this operation.
	 * @param data
	 *            the data input stream to read from
	 * @param doc
	 *            the SnowDoc to use, or null.
	 * @param page
	 *            the target page
	 * @return <code>true</code> if the page contains readable text. With a SnowDoc, the
	 *         result is that of the whole document.
	 */
	protected static boolean pageHasText(RasterMaster r,
			DataInputStream data, SnowDoc doc, int page) {
		// With a SnowDoc, the page argument is ignored.
		if (null != doc) {
			return doc.hasText();
		} else {
			return r.IMGLOW_page_has_text(data, page);
		}
	}
	
	/**
	 * Extracts text and returns the byte[] representation.
	 */
	protected static byte[] getPageText(DocumentIdAndContent dc, SnowDoc doc,
			DataInputStream data, int page, int dpi, int format,
			boolean checkCharType, double dOffsetX, double dOffsetY) {
		int character_type[] = new int[1];
		int info[] = new int[1];
		character_type[0] = 0;
		info[0] = 0;
		byte[] b;
		//Attempt to pull from cache first:
		b = getCachedText(dc.getDocumentId(), page);
		
		// Null means the page is not cached. An empty array means there is no cache yet or an
		// empty text was stored. Both lead to extraction.
		if(b == null || b.length == 0) {
			RasterMaster r = new RasterMaster();
			LOG.debug("Text not found in text cache. Extracting text...");
			
			if (null != doc)  {
				try {
					b = doc.extractText(page);
				} catch (SnowException e) {
					LOG.error("An error occurred while extracting text. Text will not be cached. Document: {} Page: {}",dc.getDocumentId(),page);
					// Returning null stores nothing, so a later call tries extraction again.
					return null;
				}
			} else {
				// The offset overload is used only when both offsets round to non-zero: an offset
				// of 0.4 rounds to 0 and takes the plain call.
				if (Math.round(dOffsetX) == 0 || Math.round(dOffsetY) == 0) {
					r.IMGLOW_set_document_input(dpi, 1, format);
				} else {
					r.IMGLOW_set_document_input(dpi, 1, format, dOffsetX, dOffsetY);
				}
				b = r.IMGLOW_extract_text(data, dc.getPageOffset(page));
			}
			
			// Null text is not stored, but an empty non-null result is.
			cacheText(dc.getDocumentId(),page, b);
		}
		return b;
	}
	
	/**
	 * Attempts to retrieve the byte[] of extracted text for the specified page of the specified document.
	 * @param documentID the page's document's ID.
	 * @param page the page to look up.
	 * @return the cached text, an empty byte array if no cache exists yet, or null if the page is not cached.
	 */
	private static byte[] getCachedText(String documentID, int page) {
		// Before the first store nothing is cached, and the empty array sends getPageText to
		// extraction.
		if(textCache == null)
			return new byte[0];
		
		final String cacheKey = cacheKey(documentID, page);
		byte[] b = textCache.get(cacheKey);
		if (b != null) {
			LOG.debug("Text retrieved from cache");
		}
		return b;
	}
	
	/**
	 * Removes a particular page from the text cache.
	 * @param documentID - Document ID to clear.
	 * @param page - Page to clear.
	 */
	private static void removeCachedText(String documentID, int page) {
		if (textCache == null || documentID == null)
			return;
		
		final String cacheKey = cacheKey(documentID, page);
		LOG.trace("Removing extracted text from cache");
		textCache.remove(cacheKey);
	}
	
	/**
	 * Clears all cached text for this document with the specified number of pages.
	 * @param documentID the document to clear.
	 * @param pagesToClear the number of pages to clear, starting at page 0.
	 */
	protected static void clearCachedText(String documentID, int pagesToClear) {
		if (textCache == null || documentID == null)
			return;
		
		// Removes pages 0 to pagesToClear - 1. Zero or a negative count removes nothing.
		for(int i=0; i<pagesToClear; i++) {
			removeCachedText(documentID, i);
		}
	}
	
	/**
	 * Attempts to cache the extracted text for the specified page.
	 * @param documentID the page's document's ID.
	 * @param page the page to cache the text for.
	 * @param text the extracted text.
	 */
	private static void cacheText(String documentID, int page, byte[] text) {
		if (text == null)
			return;
		if(textCache == null) {
			textCache = new LRUByteLimitedHashtable<String, byte[]>(
					MAX_CACHE_BYTES);
		}
		
		final String cacheKey = cacheKey(documentID, page);

		LOG.trace("Caching extracted text");
		textCache.put(cacheKey, text);
	}
	
	private static String cacheKey(String documentID, int page) {
		// Document "a", page 3 gives "a--page--3". Get, put and remove must all build the key
		// here.
		return documentID + "--page--" + page;
	}

	/**
	 * Returns whether the document contains readable text.
	 * 
	 * @param rmaster
	 *            the RasterMaster object to use for this operation.
	 * @param data
	 *            the data input stream to read from
	 * @param doc
	 *            the SnowDoc to use, or null.
	 * @return <code>true</code> if the first page (or, with a SnowDoc, the document) contains readable text.
	 */
	public static boolean documentHasText(RasterMaster rmaster, DataInputStream data,
			SnowDoc doc) {
		int text_found = 1;
		// Without a SnowDoc, only page 0 is checked.
		text_found = pageHasText(rmaster, data, doc, 0) ? 1 : 0;
		if (text_found == 1) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Searches the document for the search term {@code search_text}. This
	 * search will extract the given page text, and return an array of locations
	 * as requested.
	 * 
	 * @param rmaster
	 *            the RasterMaster object to use for this operation.
	 * @param dc
	 *            the ID and content of the target document
	 * @param doc
	 *            the SnowDoc to use, or null.
	 * @param search_text
	 *            the text to search for
	 * @param case_sensitive
	 *            true for case sensitive searches, false for otherwise.
	 * @param is_pattern
	 *            true when the search term is a pattern, false otherwise.
	 * @param page
	 *            the target page.
	 * @param data
	 *            the DataInputStream for the input data
	 * @param disp_width
	 *            the target output width, in pixels.
	 * @param rmtype
	 *            the file type of the input document
	 * @param xOffset
	 * 				the horizontal offset used for the document input settings
	 * @param yOffset
	 * 				the vertical offset used for the document input settings
	 * @return an array of search results (which may be of length 0), or null if the search failed.
	 */
	public static SNBD_SEARCH_RESULT[] searchDocument(RasterMaster rmaster,
			DocumentIdAndContent dc, SnowDoc doc, String search_text,
			boolean case_sensitive, boolean is_pattern, int page,
			DataInputStream data, int disp_width, int rmtype, double xOffset, double yOffset) {

			try {
			
			// With a SnowDoc, the search runs on the document and the text cache is not used. A
			// SnowException from either path returns null.
			if (doc != null) {
				SNBD_SEARCH_RESULT[] result;
				if (is_pattern) {
					result = doc.searchRegex(page, search_text);
				} else {
					result = doc.searchText(page, search_text, case_sensitive);
				}
				return result;
			} else {
				// The cache key has no dpi, so text cached from another width is reused.
				byte[] text = getPageText(dc, doc, data, page, disp_width,
						rmtype, false, xOffset, yOffset);
				return searchBytes(rmaster, text, search_text, case_sensitive,
						is_pattern, disp_width);
			}
		} catch (SnowException e) {
			LOG.error("An error occurred while searching for term: {} on document: {} and page: {}. No results will be displayed.", search_text, dc.getDocumentId(), page);
			return null;
		}
	}

	/**
	 * Searches the page text {@code text} for {@code search_text}.
	 * 
	 * @param rmaster
	 *            the RasterMaster object to use for this operation.
	 * @param text
	 *            the text to search within
	 * @param search_text
	 *            the text to search for
	 * @param case_sensitive
	 *            true for case sensitive searches, false for otherwise.
	 * @param is_pattern
	 *            true when the search term is a pattern, false otherwise.
	 * @param disp_width
	 *            the target output width, in pixels.
	 * @return an array of valid search results (which may be of length 0).
	 */
	protected static SNBD_SEARCH_RESULT[] searchBytes(RasterMaster rmaster,
			byte[] text, String search_text, boolean case_sensitive,
			boolean is_pattern, int disp_width) {
		int[] info = new int[1];
		SNBD_SEARCH_RESULT[] info2 = new SNBD_SEARCH_RESULT[0];
		info[0] = 0;

		// The native search takes the case flag as 1 or 0.
		int case_sense = 0;
		if (case_sensitive)
			case_sense = 1;

		try {

			// Missing text gives an empty array, not null.
			if (text == null || text.length == 0) {
				LOG.debug("Text search for \"{}\" not found. Returning null.", search_text);
				return info2;
			}

			if (is_pattern)
				info2 = rmaster.IMGLOW_search_pattern(text, search_text, info);
			else
				info2 = rmaster.IMGLOW_search_text(text, search_text,
						case_sense, info);

		} catch (Exception e) {
			// After any other exception, info2 is returned as it stood: the empty array if the
			// search call threw.
			LOG.error("getWordLocations exception while searching text", e);
		}
		return info2;
	}
}
