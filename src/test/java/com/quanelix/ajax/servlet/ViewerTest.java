package com.quanelix.ajax.servlet;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/** Tests of one server each; a subclass starts it in its @BeforeClass. */
public abstract class ViewerTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	protected static ViewerServer server;

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}
}
