/*
 * Serves configuration lookups from an in-memory map. The with method fills the map and returns it
 * for chaining, and the typed getters parse the text on each call, using the default only when the
 * key is absent.
 */
package com.quanelix.clientcontentserver;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/** A ContentConfig backed by a map, for the configurators. */
public class MapConfig extends HashMap<String, String> implements ContentConfig {

	public MapConfig with(String key, String value) {
		put(key, value);
		return this;
	}

	@Override
	public String getString(String key) {
		return get(key);
	}

	@Override
	public int getInt(int defaultValue, String key) {
		// A present but malformed value makes Integer.parseInt throw NumberFormatException, the
		// failure the configurator tests depend on.
		return containsKey(key) ? Integer.parseInt(get(key)) : defaultValue;
	}

	@Override
	public double getDouble(double defaultValue, String key) {
		return containsKey(key) ? Double.parseDouble(get(key)) : defaultValue;
	}

	@Override
	public boolean getBoolean(boolean defaultValue, String key) {
		return containsKey(key) ? Boolean.parseBoolean(get(key)) : defaultValue;
	}

	@Override
	public String getStringOrDefault(String key, String defaultValue) {
		return getOrDefault(key, defaultValue);
	}

	/**
	 * No file or resource lookup takes place here, and both methods give null.
	 */
	@Override
	public InputStream openStream(String filename) {
		return null;
	}

	@Override
	public URL getResourceUrl(String filename) {
		return null;
	}

	@Override
	public String resolvePath(String path) {
		return "";
	}
}
