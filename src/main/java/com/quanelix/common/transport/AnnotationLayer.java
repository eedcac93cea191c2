package com.quanelix.common.transport;

import java.util.Map;

public class AnnotationLayer {
	/**
	 * Property key for the redaction flag of the annotation.
	 */
	public static final Object PROPERTIES_KEY_REDACTION_FLAG = "redactionFlag";
	/**
	 * Property key for the permission level of the annotation.
	 */
	public static final Object PROPERTIES_KEY_PERMISSION_LEVEL = "permissionLevel";

	private String documentId;
	
	private String layerName;

	private boolean newFlag = false;

	private byte[] data;
	
	private boolean modifiedFlag = false;

	
	private int pageSpecificIndex = -1;
	
	public int getPageSpecificIndex() {
		return pageSpecificIndex;
	}

	public void setPageSpecificIndex(int psIndex) {
		this.pageSpecificIndex = psIndex;
	}

	/**
	 * The data must be a byte array containing annotation data of some sort.
	 */
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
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
	public void setLayerName(String layerId) {
		this.layerName = layerId;
	}
	
	public boolean isNew() {
		return newFlag;
	}
	
	public void setNew(boolean pNew) {
		newFlag = pNew;
	}

	private String layerObjectId;
	public String getLayerObjectId() {
		return layerObjectId;
	}
	public void setLayerObjectId(String layerObjectId) {
		this.layerObjectId = layerObjectId;
	}
	
	//Map of properties, value is an Object
	private Map properties;
	public Map getProperties() {
		return properties;
	}
	public void setProperties(Map properties) {
		this.properties = properties;
	}

	
	/**
	 * 
	 * @return  true if this object has been marked as modified.
	 */
	public boolean isModified() {
		return modifiedFlag;
	}

	public void setModified(boolean isModified) {
		this.modifiedFlag = isModified;
	}
	
	

}
