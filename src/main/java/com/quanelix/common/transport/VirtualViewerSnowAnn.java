/*
 * Extends SnowAnn with the annotation wrapper contract, a modified flag, a layer name and a record
 * of flips and total rotation. Each flip or rotate call marks the object modified, updates that
 * record and then delegates to the parent. Instances move to and from bytes through Java object
 * serialization, and createFromXML decodes a Base64 payload into such bytes before restoring the
 * flip and rotation record from sibling XML elements.
 */
package com.quanelix.common.transport;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.Base64Processor;
import Snow.SnowAnn;
import Snow.SnowXMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class VirtualViewerSnowAnn extends SnowAnn implements AnnotationWrapper,
		Serializable {
	/**
	 * Copied into ann_use_exact_points by the constructor, so changing it affects only annotations
	 * created afterwards.
	 */
	public static boolean gUseExactPoints = false;

	public static final String TIFF_TAG_LAYER = "TIFF_TAG_LAYER";

	private boolean modified = false;

	//keep track of what image manipulations have gone on
	private boolean flipX = false, flipY = false;

	private int rotation = 0;

	private String layerName;

	public int getAction()
	{
		return action;
	}

	public VirtualViewerSnowAnn() {
		this(0, 0);
	}

	public VirtualViewerSnowAnn(int width, int height) {
		super(width, height);
		ann_use_exact_points = gUseExactPoints;
		EnableProperties = true;
		EnableEditText = true;
	}

	public Object getAnnotationData() {
		return this;
	}

	public boolean hasAnnotation() {
		if (this.ann_fcs != null)
			return true;
		return false;
	}

	public void rotate(int angle) {
		this.SANN_rotate(angle);
	}

	public void merge(AnnotationWrapper sourceAnnWrapper) {
		// Any wrapper of another class makes this cast throw ClassCastException; a null source
		// simply returns.
		VirtualViewerSnowAnn annotation = (VirtualViewerSnowAnn) sourceAnnWrapper;
		if (annotation == null) {
			return;
		}

		// Appends the source's graphic list by walking to the last next link; nodes are linked,
		// not copied, so both annotations then share them.
		ANN_GRAPHIC_STRUCT fcs = this.ann_fcs;
		if (fcs == null) {
			this.ann_fcs = annotation.ann_fcs;
		} else {
			while (fcs.next != null)
				fcs = fcs.next;
			fcs.next = annotation.ann_fcs;
		}
	}

	public void setModified(boolean bUpdated) {
		modified = bUpdated;
	}

	public boolean isModified() {
		return modified;
	}

	public int SANN_flipx() {
		setModified(true);
		flipX = !flipX;
		return super.SANN_flipx();

	}

	public int SANN_flipy() {
		setModified(true);
		flipY = !flipY;
		return super.SANN_flipy();
	}

	public int SANN_rotate(int angle_In_SS_Units) {
		setModified(true);
		rotation += angle_In_SS_Units;
		// A single subtraction wraps sums at or above 36000: 35000 + 2000 = 37000 becomes 1000.
		// Values below zero are kept as they are.
		if (rotation >= 36000) {
			rotation -= 36000;
		}
		return super.SANN_rotate(angle_In_SS_Units);
	}

	/**
	 * Writes this object with Java serialization; a write failure returns null instead of
	 * throwing.
	 */
	public byte[] toByteArray() {
		ObjectOutputStream oos;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);

			oos.writeObject(this);

			oos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Any failure, including a stream holding another class, returns null rather than throwing.
	 */
	public static VirtualViewerSnowAnn createFromByteArray(byte[] array) {
		VirtualViewerSnowAnn ann = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(array);
			ObjectInputStream ois = new ObjectInputStream(bais);
			ann = (VirtualViewerSnowAnn) ois.readObject();
		} catch (Exception e) {
			return null;
		}
		return ann;
	}

	/**
	 * Expects a FlexSnapSISnowAnn element with data, rotated, flipx and flipy children; any parse,
	 * decode or number failure prints the stack trace and returns null.
	 */
	public static VirtualViewerSnowAnn createFromXML(String strXML) {
		try {
			String strAnn = SnowXMLParser.getSingleValue(strXML, "FlexSnapSISnowAnn");
			String xmlData = SnowXMLParser.getSingleValue(strAnn, "data");
			String rotation = SnowXMLParser.getSingleValue(strAnn, "rotated");
			boolean flipx = SnowXMLParser.getSingleBoolean(strAnn, "flipx");
			boolean flipy = SnowXMLParser.getSingleBoolean(strAnn, "flipy");

			byte[] array = Base64Processor.decode(xmlData);
			VirtualViewerSnowAnn ann = createFromByteArray(array);
			if (ann == null)
				return null;
			else {
				// The XML values replace the flip and rotation state that was serialized with the
				// object.
				ann.flipX = flipx;
				ann.flipY = flipy;
				ann.rotation = Integer.parseInt(rotation);
				return ann;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lists the modified flag, the size, and the id and rectangle of each graphic node in list
	 * order.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("FlexSnapSISnowAnn\n");
		buffer.append("\tmodified: " + this.modified + "\n");
		buffer.append("\twidth: " + this.ann_width + "\n");
		buffer.append("\theight: " + this.ann_height + "\n");

		buffer.append("\tFCS list:\n");
		ANN_GRAPHIC_STRUCT fcs;
		for (fcs = ann_fcs; fcs != null; fcs = fcs.next) {
			buffer.append("\t\tfcs.graphic_id: " + fcs.graphic_id + "\n");
			buffer.append("\t\tfcs.rc: " + fcs.rc + "\n");
			buffer.append("\n");
		}
		return buffer.toString();
	}

	public String getLayerName() {
		return this.layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}
}
