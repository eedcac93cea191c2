/*
 * Wraps a Hashtable of AnnotationPageLayer values under arbitrary keys, casting on every read, and
 * exports the table as a JSON object whose names are each key's toString.
 */
package com.quanelix.cache.annotation;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PageLayerMap implements Serializable {

	/**
	 * Being a Hashtable, it rejects null keys and null layers with a NullPointerException.
	 */
	private Hashtable layers;
	
	public PageLayerMap() {
		layers = new Hashtable();
	}
	
	public Enumeration keys() {
		return layers.keys();
	}
	
	public AnnotationPageLayer removeLayer(Object key) {
		return (AnnotationPageLayer) layers.remove(key);
	}
	
	public AnnotationPageLayer getLayer(Object key) {
		return (AnnotationPageLayer) layers.get(key);
	}
	
	/**
	 * Returns the layer previously stored under the key, or null.
	 */
	public Object putLayer(Object key, AnnotationPageLayer layer) {
		return layers.put(key, layer);
	}
	
	/**
	 * Entry order follows the Hashtable's enumeration. Keys with equal toString collide, e.g.
	 * Integer 1 and String "1" both become "1" and the later one written wins. A failed put is
	 * printed and that key skipped.
	 */
	public JSONObject toJson() {
		Enumeration keys = layers.keys();
		JSONObject layerMapJson = new JSONObject();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			AnnotationPageLayer layer = getLayer(key);
			try {
				layerMapJson.put(key.toString(), layer.toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return layerMapJson;
	}
}
