/*
 * Holds the content server's options, which ServerConfigurator fills in and other code reads
 * through getters. Instance fields start with defaults, while the temp directory is static and
 * shared by every instance. setTempDir accepts a directory only after checking that it exists and
 * that a file can be created in it.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.cache.EmailSettings;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Settings which define the behavior of the ClientContentServer.
 *
 */
public class ServerSettings {
	
	private static Logger LOG = SnowLoggerFactory.getLogger(ServerSettings.class);
	public static final int DEFAULT_PAGE_LIMIT = 300;

	private static final int DEFAULT_CACHE_LIMIT = 50;
	private boolean clearCacheOnSave = true;
	/**
	 * Static, so one value serves the whole class; it stays null until setTempDir accepts a
	 * directory.
	 */
	private static String tempDir;
	private boolean extractPdfPages = true;
	private int jpegSaveQuality = 50;
	/**
	 * ServerConfigurator sets 0, 1 or 2 for the Quanelix, QuanelixBinary and Filenet formats.
	 */
	private int annotationFormat = 0;
	/**
	 * Stays null until loadProperties or setProperties is called.
	 */
	private Properties properties;
	private String retrievalServletName;
	private EmailSettings emailSettings;

	public void loadProperties(String outputConfigPath) {
		// No path, or a failure while loading, which is logged, falls back to FormatMappings.getInstance().
		if (outputConfigPath != null) {
			try {
				this.properties = ClientServerIO
						.loadProperties(outputConfigPath);
			} catch (Exception e) {
				LOG.error("Could not load the output configuration {}; the default format mappings are used", outputConfigPath, e);
				properties = FormatMappings.getInstance();
			}
		} else {
			properties = FormatMappings.getInstance();
		}
	}

	public boolean isClearCacheOnSave() {
		return clearCacheOnSave;
	}

	public void setClearCacheOnSave(boolean clearCacheOnSave) {
		this.clearCacheOnSave = clearCacheOnSave;
	}

	public static String getTempDir() {
		return tempDir;
	}
	
	public void setEmailSettings(EmailSettings record) {
		emailSettings = record;
	}

	public static void setTempDir(String newDir) {
		if(newDir == null) return;
		
		File dir = new File(newDir);
		// exists() is also true for a plain file; such a path then fails in createTempFile and is
		// rejected by the IOException branch.
		if(!dir.exists()) {
			LOG.error("The directory configured by the 'tmpDir' param, '{}', does not exist. The server will use the default temp directory as assigned by the OS.", newDir);
			return;
		}
		
		//Check for accessability by creating & deleting a file:
		try {
			// The probe file is deleted at once, and the boolean result of delete is not checked.
			File.createTempFile("tmp", "tmp", dir).delete();
		} catch (IOException e) {
			LOG.error("Error Establishing {} as a temp directory", newDir, e);
			return;
		}
		
		// Every rejection returns before this line, so a bad value leaves the previously accepted
		// directory, or null, in place.
		tempDir = newDir;
	}

	public boolean isExtractPdfPages() {
		return extractPdfPages;
	}

	public void setExtractPdfPages(boolean extractPdfPages) {
		this.extractPdfPages = extractPdfPages;
	}

	public int getJpegSaveQuality() {
		return jpegSaveQuality;
	}

	public void setJpegSaveQuality(int jpegSaveQuality) {
		this.jpegSaveQuality = jpegSaveQuality;
	}

	public int getAnnotationFormat() {
		return annotationFormat;
	}

	public void setAnnotationFormat(int annotationFormat) {
		this.annotationFormat = annotationFormat;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getRetrievalServletName() {
		return retrievalServletName;
	}

	public void setRetrievalServletName(String retrievalServletName) {
		this.retrievalServletName = retrievalServletName;
	}

	public EmailSettings getEmailSettings() {
		return emailSettings;
	}

	
	
}
