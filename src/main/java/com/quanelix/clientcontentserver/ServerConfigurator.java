/*
 * Copies values from a ContentConfig into a ServerSettings: the temp directory, annotation format,
 * JPEG quality, the cache and PDF flags, output properties, servlet name and email settings.
 * Absent keys leave the settings' defaults. Boolean keys only switch a default off, and only when
 * the value is "false" in any case.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.cache.EmailSettings;

import org.slf4j.Logger;

public class ServerConfigurator {

	private static final int DEFAULT_SMTP_PORT = 25;
	private static final String FALSE_VALUE = "false";
	private static final String TRUE_VALUE = "true";

	private static final String TMP_DIR_KEY = "tmpDir";
	
	public static final String RETRIEVAL_SERVLET_NAME_KEY = "retrievalServletName";
	public static final String OUTPUT_CONFIG_PATH_KEY = "outputConfigPath";
	public static final String CLEAR_CACHE_ON_SAVE_KEY = "clearCacheOnSave";
	public static final String JPEG_SAVE_QUALITY_KEY = "jpegSaveQuality";
	public static final String SAVE_ANNOTATIONS_AS_XML_KEY = "saveAnnotationsAsXml";
	public static final String EXTRACT_PDF_PAGES_KEY = "extractPDFPages";
	public static final String EMAIL_SERVER_KEY = "emailServer";
	public static final String EMAIL_FROM_ADDRESS_KEY = "emailFromAddress";

	private static final Logger LOG = SnowLoggerFactory.getLogger(ServerConfigurator.class);

	public static void applyConfig(ContentConfig cfg, ServerSettings settings) {
		//Set tmp dir(if any).
		String tmpDir = cfg.getString(TMP_DIR_KEY);
		if(tmpDir != null)
			ServerSettings.setTempDir(tmpDir);

		String outputConfigPath = cfg.getString(OUTPUT_CONFIG_PATH_KEY);

		// Setting this key to "false" selects format 1, but configureAnnotationFormat runs
		// afterwards and overrides it when annotationOutputFormat names a known format.
		if (FALSE_VALUE.equalsIgnoreCase(cfg
				.getString(SAVE_ANNOTATIONS_AS_XML_KEY))) {
			settings.setAnnotationFormat(1);
		}

		configureAnnotationFormat(cfg, settings);

		String jpegSaveQual = cfg.getString(JPEG_SAVE_QUALITY_KEY);
		if (jpegSaveQual != null) {
			// A non-numeric value throws NumberFormatException out of applyConfig, and none of the
			// later steps run.
			settings.setJpegSaveQuality(Integer.parseInt(jpegSaveQual));
		}

		if (FALSE_VALUE.equalsIgnoreCase(cfg.getString(CLEAR_CACHE_ON_SAVE_KEY))) {
			settings.setClearCacheOnSave(false);
		}

		if (FALSE_VALUE.equalsIgnoreCase(cfg.getString(EXTRACT_PDF_PAGES_KEY))) {
			settings.setExtractPdfPages(false);
		}

		// Runs whether or not a path was configured, so once applyConfig completes the settings
		// always hold a Properties object.
		settings.loadProperties(outputConfigPath);

		String retrievalServletName = cfg.getString(RETRIEVAL_SERVLET_NAME_KEY);
		if (retrievalServletName != null) {
			settings.setRetrievalServletName(retrievalServletName);
		}

		configureEmail(settings, cfg);

	}


	private static void configureEmail(ServerSettings settings,	ContentConfig cfg) {
		String mailServer = cfg.getString("smtpServer");
		// Example: smtpPort "2525" gives 2525, while "abc" or an absent key keeps 25. A parse
		// failure is only logged at info level.
		int port = DEFAULT_SMTP_PORT;

		String portString = cfg.getString("smtpPort");
		if (portString != null) {
			try {
				port = Integer.parseInt(portString);
			} catch (Exception e) {
				LOG.info(
						"Error parsing email port from config value: {}. Defaulting to {}",
						portString, port, e);
			}
		}

		String mailFrom = cfg.getString(EMAIL_FROM_ADDRESS_KEY);
		String mailTo = cfg.getString("emailTo");
		String mailCC = cfg.getString("emailCC");
		// Reply-to and the real sender are read from the same emailFromAddress key as the sender,
		// so all three hold one value.
		String mailReplyTo = cfg.getString(EMAIL_FROM_ADDRESS_KEY);
		String mailFromReal = cfg.getString(EMAIL_FROM_ADDRESS_KEY);

		String mailBody = cfg.getString("emailBody");

		String smtpUser = cfg.getString("smtpUsername");
		String smtpPass = cfg.getString("smtpPassword");

		settings.setEmailSettings(new EmailSettings(mailServer, port, mailFrom, mailTo, mailCC, mailReplyTo, mailFromReal, mailBody, smtpUser, smtpPass));
	}

	private static void configureAnnotationFormat(ContentConfig cfg,
			ServerSettings settings) {
		String formatString = cfg.getString("annotationOutputFormat");
		if (formatString == null) {
			return;
		}

		// Names are matched ignoring case. An unknown name such as "xml" leaves whatever format
		// was set earlier unchanged.
		if (formatString.equalsIgnoreCase("Quanelix"))
			settings.setAnnotationFormat(0);
		else if (formatString.equalsIgnoreCase("QuanelixBinary"))
			settings.setAnnotationFormat(1);
		else if (formatString.equalsIgnoreCase("Filenet"))
			settings.setAnnotationFormat(2);
	}
}
