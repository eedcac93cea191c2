/*
 * Keeps an ordered list of annotation layers, finds them by exact id and serializes them as a JSON
 * object with a "layers" array. Plain adds append without checking for duplicate ids, and
 * getLayerById then finds the earliest; addLayerReplacing drops earlier layers with the same id
 * first. fromJson rebuilds the list by feeding each array entry through
 * AnnotationLayerInfo.fromJson and addLayer.
 */
package com.quanelix.cache.annotation;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationLayerList implements Serializable {

	public static final String CONSOLIDATION_LAYER_NAME = "Consolidation";

	/**
	 * Insertion order is kept; getLayerAt and toJson follow it.
	 */
	private Vector<AnnotationLayerInfo> layers = new Vector<AnnotationLayerInfo>();

	public AnnotationLayerList() {
		layers = new Vector<AnnotationLayerInfo>();
	}

	/**
	 * Scans from the front and returns the first exact, case-sensitive id match, or null when none
	 * matches.
	 */
	public AnnotationLayerInfo getLayerById(String annotationId) {
		for (int i = 0; i < layers.size(); i++) {
			AnnotationLayerInfo layer = layers.elementAt(i);
			if (layer.getAnnotationId().equals(annotationId)) {
				return layer;
			}
		}
		return null;
	}

	/**
	 * Appends a layer marked new and deletable, with an empty display name and owner and no date;
	 * the name is not checked against existing ids.
	 */
	public AnnotationLayerInfo addNewLayer(String uniqueName, boolean redaction, int permissionLevel, AnnotationDocument annotationDocument) {
		AnnotationLayerInfo layer = new AnnotationLayerInfo(uniqueName, "", true, "", null, true, redaction, permissionLevel);
		layers.addElement(layer);
		return layer;
	}

	public void addLayer(AnnotationLayerInfo layer) {
		addLayerReplacing(layer, false);
	}

	/**
	 * With replaceExisting, every layer with the same id is removed first, so the new layer always
	 * ends up last rather than taking the old position.
	 */
	public void addLayerReplacing(AnnotationLayerInfo layer, boolean replaceExisting) {
		if (replaceExisting) {
			removeLayersById(layer.getAnnotationId());
		}
		layers.addElement(layer);
	}

	/**
	 * Matches are gathered first and removed afterwards, so removal never shifts indexes during
	 * the scan.
	 */
	private void removeLayersById(String annotationId) {
		Vector layersToRemove = new Vector();
		for (int i = 0; i < layers.size(); i++) {
			AnnotationLayerInfo anotherLayer = layers.get(i);
			if (anotherLayer.getAnnotationId().equals(annotationId)) {
				layersToRemove.add(anotherLayer);
			}
		}

		for (int i = 0; i < layersToRemove.size(); i++) {
			layers.remove(layersToRemove.get(i));
		}
	}

	/**
	 * An empty list gives null; otherwise an index outside 0..count-1 throws from
	 * Vector.elementAt.
	 */
	public AnnotationLayerInfo getLayerAt(int index) {
		if (layers.size() == 0) {
			return null;
		}
		return layers.elementAt(index);
	}

	public int getLayerCount() {
		return layers.size();
	}

	/**
	 * AnnotationLayerInfo does not override equals, so only this exact object is removed, not
	 * another layer with the same id.
	 */
	public void removeLayer(AnnotationLayerInfo layer) {
		layers.removeElement(layer);
	}

	/**
	 * Clears the new and dirty flags on every layer, leaving them otherwise unchanged.
	 */
	public void clearUnsaved() {
		for (int i = 0; i < layers.size(); i++) {
			layers.elementAt(i).setNewLayer(false);
			layers.elementAt(i).setDirty(false);
		}
	}

	public void clearLayers() {
		layers.clear();
	}

	public JSONObject toJson() {
		JSONObject global = new JSONObject();
		JSONArray layerJson = new JSONArray();

		for (int i = 0; i < layers.size(); i++) {
			layerJson.put(layers.elementAt(i).toJson());
		}

		try {
			global.put("layers", layerJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return global;
	}

	/**
	 * A missing "layers" array yields an empty list; a failure partway through keeps the layers
	 * read so far. Either error is only printed.
	 */
	public static AnnotationLayerList fromJson(JSONObject obj) {
		AnnotationLayerList layers = new AnnotationLayerList();

		try {
			JSONArray jsonLayers = null;
			jsonLayers = obj.getJSONArray("layers");
			for (int i = 0; i < jsonLayers.length(); i++) {
				layers.addLayer(AnnotationLayerInfo.fromJson(jsonLayers.getJSONObject(i)));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return layers;
	}
};
