/*
 * Checks that a RasterMaster can be removed from a list holding it, which needs equals to hold for
 * the same object, and that saving bytes describing no page gives null rather than throwing.
 */
package com.quanelix.common.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The wrapper's own rules around the imaging library's answers. */
public class RasterMasterTest {

	@Test
	public void aRasterMasterIsFoundAgainInAList() {
		RasterMaster master = new RasterMaster();
		List<RasterMaster> masters = new ArrayList<>();
		masters.add(master);
		assertTrue(masters.remove(master));
	}

	@Test
	public void aFailedDocumentSaveGivesNull() {
		assertNull(new RasterMaster().IMG_save_document("no page description".getBytes(StandardCharsets.US_ASCII), 13));
	}
}
