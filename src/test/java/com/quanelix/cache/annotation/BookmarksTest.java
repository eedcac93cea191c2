/*
 * Round-trips bookmarks through their XML form: one document parses bookmark XML and writes it
 * back out with toBookmarksXml, and a second document parses that output.
 */
package com.quanelix.cache.annotation;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BookmarksTest {

	@Test
	public void bookmarksWrittenAsXmlAreReadBackWithEveryName() throws Exception {
		AnnotationDocument document = new AnnotationDocument("bookmarked.pdf");
		document.resetPages(3);
		document.parseBookmarksXml("<snbd_bookmarks><page pagenumber=\"0\"><bookmark name=\"Cover\"></bookmark><bookmark name=\"Title\"></bookmark>"
				+ "</page><page pagenumber=\"2\"><bookmark name=\"End\"></bookmark></page></snbd_bookmarks>");

		AnnotationDocument reread = new AnnotationDocument("bookmarked.pdf");
		reread.parseBookmarksXml(document.toBookmarksXml(null));
		// Bookmarks are keyed by the page number as a string and keep their order within a page.
		// Page 1 had no bookmarks and gets no entry, so the map holds two keys.
		assertEquals(Arrays.asList("Cover", "Title"), reread.getBookmarks().get("0"));
		assertEquals(Arrays.asList("End"), reread.getBookmarks().get("2"));
		assertEquals(2, reread.getBookmarks().size());
	}
}
