package com.quanelix.common.transport;

import java.io.Serializable;

public interface AnnotationWrapper extends Serializable {
	
	/**
	 * Get whatever data needs to be serialized.
	 * @return object to be serialized
	 */
	public Object getAnnotationData();
	
	public boolean hasAnnotation();
	
	public void rotate(int rotation);
	
	public void merge(AnnotationWrapper sourceAnnWrapper);
	
	public void setModified(boolean modified);
	public boolean isModified();
	
	/**
	 * Get the layer name for this annotation.
	 */
	public String getLayerName();
	
	/**
	 * Set the layer name for this annotation.
	 * <br> see notes for getLayerName()
	 */
	public void setLayerName(String layerName);
}
