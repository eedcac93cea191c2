/*
 * Read-only configuration lookups: the typed getters take the default first and the key second,
 * while getStringOrDefault takes the key first; the rest work on file names and paths.
 */
package com.quanelix.clientcontentserver;

import java.io.InputStream;
import java.net.URL;

public interface ContentConfig {
	public String getString(String key);

	public int getInt(int defaultValue, String key);

	public double getDouble(double defaultValue, String key);

	public boolean getBoolean(boolean defaultValue, String key);

	public String getStringOrDefault(String key, String defaultValue);

	public InputStream openStream(String filename);

	public URL getResourceUrl(String filename);

	public String resolvePath(String path);
}
