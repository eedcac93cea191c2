/*
 * Serializable holder that pairs a reference identifier with its raw bytes.
 */
package com.quanelix.common.transport;

import java.io.Serializable;

public class ExternalReference implements Serializable {
	private String externalReferenceID;
	private byte[] externalReferenceData;
	public String getExternalReferenceID() {
		return externalReferenceID;
	}
	public void setExternalReferenceID(String externalReferenceID) {
		this.externalReferenceID = externalReferenceID;
	}
	public byte[] getExternalReferenceData() {
		return externalReferenceData;
	}
	public void setExternalReferenceData(byte[] externalReferenceData) {
		this.externalReferenceData = externalReferenceData;
	}
	/**
	 * Size is the byte count of the data, so the data must be set first or this throws
	 * NullPointerException.
	 */
	public int getSizeInCache() {
		return this.externalReferenceData.length;
	}
}
