/*
 * Lazily obtains and caches the annotation of one layer on one page. createAnnotation first
 * returns any cached annotation; otherwise it merges the named layers fetched from a
 * DocumentService, takes them directly from a SnowAnnotationPageData source, or fetches the single
 * layer from the service when the source reports content. Rotations requested before loading are
 * accumulated and applied once when a fetched annotation is cached, and toJson describes the layer
 * and its source rather than the annotation itself.
 */
package com.quanelix.cache.annotation;

import Snow.SnowURLEncoder;

import com.quanelix.common.transport.AnnotationWrapper;
import com.quanelix.common.transport.VirtualViewerSnowAnn;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.cache.DocumentService;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Holds the annotations of one layer on one document page, loading them
 * lazily from their source when first requested.
 */
public class AnnotationPageLayer implements Serializable {

	private static Logger log = SnowLoggerFactory.getLogger(AnnotationPageLayer.class);

	/**
	 * Once non-null it is returned by every later createAnnotation call without asking the source
	 * again.
	 */
	private AnnotationWrapper annotation;
	private String documentId;
	private String layerName;
	/**
	 * When set, this layer is a composite of the named layers, fetched and merged in list order.
	 */
	private ArrayList<String> layersToMerge;
	private int pageIndex;
	private LayerSource source;
	/**
	 * Accumulated by rotate while nothing is loaded, e.g. 27000 + 18000 = 45000, kept as 45000 %
	 * 36000 = 9000.
	 */
	private int rotateAngle;

	public AnnotationPageLayer(String documentId, String layerName, int pageIndex, LayerSource accessor) {
		this.documentId = documentId;
		this.layerName = layerName;
		this.pageIndex = pageIndex;
		this.source = accessor;
	}

	/**
	 * Such a layer has no source, document id or layer name, and its page index is 0.
	 */
	public AnnotationPageLayer(AnnotationWrapper annotation) {
		setAnnotation(annotation);
	}

	/**
	 * Does nothing until an annotation is loaded.
	 */
	public void markModified() {
		if (null != annotation) {
			annotation.setModified(true);
		}
	}

	public void markUnmodified() {
		if (null != annotation) {
			annotation.setModified(false);
		}
	}

	public void addLayerToMerge(String name) {
		if (layersToMerge == null) {
			layersToMerge = new ArrayList<String>();
		}
		layersToMerge.add(name);
	}

	/**
	 * A loaded annotation is rotated at once; otherwise the angle waits in rotateAngle.
	 */
	public void rotate(int angle) {
		if (null != annotation) {
			annotation.rotate(angle);
		} else {
			rotateAngle += angle;
			rotateAngle = rotateAngle % 36000;
		}
	}

	public void setAnnotation(AnnotationWrapper annotation) {
		this.annotation = annotation;
	}

	/**
	 * With no DocumentService, only a cached annotation or a SnowAnnotationPageData source can
	 * produce a result; the other cases return null.
	 */
	public AnnotationWrapper getAnnotation() {
		return createAnnotation(null, null, null);
	}

	public AnnotationWrapper createAnnotation(String clientInstanceId, DocumentService documentService, Object context) {
		if (annotation != null) {
			return annotation;
		}
		
		// Case order matters: a merge list takes precedence over the source, so a composite layer
		// never consults its own source here.
		if (layersToMerge != null && !layersToMerge.isEmpty() && null != documentService) {
			String firstLayerName = layersToMerge.get(0);
			annotation = documentService.getAnnotation(clientInstanceId, documentId, firstLayerName, pageIndex, context);
			for (int i = 1; i < layersToMerge.size(); i++) {
				String nextLayerName = layersToMerge.get(i);
				VirtualViewerSnowAnn virtualAnnotation = documentService.getAnnotation(clientInstanceId, documentId, nextLayerName, pageIndex, context);
				if (null != annotation) {
					annotation.merge(virtualAnnotation);
				} else {
					// If the first layer returned null, the first non-null later layer becomes the
					// base and the ones after it merge into it; for example, with [A, B, C] and A
					// null, B becomes the base and C is merged into B.
					annotation = virtualAnnotation;
				}
			}
			return annotation;
		}

		// This source already holds the annotation, so no service is needed.
		if (source instanceof SnowAnnotationPageData) {
			annotation = ((SnowAnnotationPageData) source).getAnnotations();
			return annotation;
		}

		// The service is asked only when the source reports annotations. The result is cached, so
		// the pending rotation is applied once and not again on later calls.
		if (source.hasAnnotations() && null != documentService) {
			annotation = documentService.getAnnotation(clientInstanceId, documentId, layerName, pageIndex, context);
			// A null result leaves nothing cached, so a later call asks the service again.
			if (annotation == null) {
				return null;
			}
			annotation.setLayerName(layerName);
			if (rotateAngle != 0) {
				annotation.rotate(rotateAngle);
			}
			return annotation;
		}

		return null;
	}

	/**
	 * Determines whether the source annotation contains information or not.
	 * @param pageLayers the page data used to look up the layers to merge
	 * @return <code>true</code> if there is any annotation data whatsoever that can be retrieved for the
	 * particular document page. <code>false</code> otherwise.
	 */
	public boolean hasAnnotationIn(BasePageData pageLayers) {		
		// For a server composited layer, any merged layer holding annotations counts.
		if (null != layersToMerge) {
			for (int i = 0; i < layersToMerge.size(); i++) {
				String nextLayerName = layersToMerge.get(i);
				AnnotationPageLayer curLayer = pageLayers.getAnnotationPage(nextLayerName);
				if (curLayer != null) {
					if (curLayer.hasAnnotationIn((BasePageData)null)) {
						return true;
					}
				}
			}
		}
		// A loaded annotation takes precedence over the source, so edits made after loading are
		// reflected.
		if (null != annotation) {
			return annotation.hasAnnotation();
		}
		return source.hasAnnotations();
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * Strings are URI-encoded; layersToMerge is always written, as an empty array when unset, and
	 * the annotation content itself is not included.
	 */
	public JSONObject toJson() {
		JSONObject page = new JSONObject();
		JSONArray layersToMergeJsonArray = new JSONArray();
		try {
			page.put("documentId", SnowURLEncoder.encodeURIComponent(documentId));
			page.put("layerAnnotationId", SnowURLEncoder.encodeURIComponent(layerName));
			if (null != layersToMerge) {
				for (int i = 0; i < layersToMerge.size(); i++) {
					layersToMergeJsonArray.put(SnowURLEncoder.encodeURIComponent(layersToMerge.get(i)));
				}
			}
			page.put("layersToMerge", layersToMergeJsonArray);
			page.put("pageIndex", pageIndex);
			// Reflects the source, not any annotation loaded or edited since; a layer built from an
			// annotation has no source and reports that annotation.
			page.put("annExists", null != source ? source.hasAnnotations() : annotation.hasAnnotation());
			page.put("rotateAngle", rotateAngle);
		} catch (JSONException e) {
			log.error("Exception while converting annotation page layer to JSON", e);
		}

		return page;
	}
	
	@Override
	public String toString(){
		StringBuilder result = new StringBuilder();
		
		result.append("AnnotationPageLayer\n");
		result.append("documentId: ").append(documentId).append("\n");
		result.append("layerName: ").append(layerName).append("\n");
		result.append("layersToMerge: ").append(layersToMerge).append("\n");
		result.append("pageIndex: ").append(pageIndex).append("\n");
		result.append("annExists: ").append(source).append("\n");
		result.append("actualAnn: ").append(annotation).append("\n");
		result.append("mRotateAngle: ").append(rotateAngle).append("\n");

		result.append("");
		
		return result.toString();
	}
}
