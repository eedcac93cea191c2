/*
 * Holds one annotation layer's metadata and converts it to and from JSON. toJson URI-encodes the
 * id, display name and owner and writes the creation date with the shared DATE_FORMAT; fromJson
 * decodes the same fields and parses the date back through parseCreatedDate. The JSON key
 * constants tie the two methods together, so a stored layer can be read only if both sides use the
 * same keys.
 */
package com.quanelix.cache.annotation;

import Snow.SnowURLEncoder;

import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.common.utils.ThreadSafeDateFormatter;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Instances are plain mutable beans; nothing here keeps flags such as dirty or newLayer consistent
 * with each other.
 */
public class AnnotationLayerInfo implements Serializable {

	private static Logger log = SnowLoggerFactory.getLogger(AnnotationLayerInfo.class);
	/**
	 * One shared instance serves both toJson and parseCreatedDate, so written dates are parsed
	 * back with the same pattern, with seconds and the full year, whatever the machine's locale.
	 * All access goes through ThreadSafeDateFormatter.
	 */
	protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss zzz", Locale.US);
	/**
	 * Each key below names a JSON field shared by toJson and fromJson; renaming one changes the
	 * stored format and makes older JSON unreadable for that field.
	 */
	private static final String CREATED_DATE_KEY = "createdDate";
	private static final String DISPLAY_NAME_KEY = "displayName";
	private static final String OWNER_KEY = "owner";
	private static final String PERMISSION_LEVEL_KEY = "permissionLevel";
	private static final String REDACTION_KEY = "isRedaction";
	private static final String DELETABLE_KEY = "isDeletable";
	private static final String ANNOTATION_ID_KEY = "annotationId";
	private static final String DIRTY_KEY = "dirty";
	private static final String VISIBLE_KEY = "visible";
	private static final String NEW_LAYER_KEY = "newLayer";

	private String annotationId;
	private String displayName;
	private boolean newLayer;
	private boolean visible;
	private boolean dirty;
	private String owner;
	private Date createdDate;
	private boolean deletable;
	private boolean redaction;
	private int permissionLevel;

	/**
	 * Used by fromJson; fields start at Java defaults, so visible is false until set, unlike the
	 * full constructor.
	 */
	public AnnotationLayerInfo() {
		// nothing to do
	}

	public AnnotationLayerInfo(String annotationId, String displayName, boolean newLayer, String owner, Date createdDate, boolean deletable, boolean redactionLayer, int permissionLevel) {
		this.annotationId = annotationId;
		this.displayName = displayName;
		this.newLayer = newLayer;
		// New layers start visible and not dirty.
		this.visible = true;
		this.owner = owner;
		this.createdDate = createdDate;
		this.deletable = deletable;
		this.redaction = redactionLayer;
		this.permissionLevel = permissionLevel;
	}

	/**
	 * Compares without regard to case, so an id of "default" also counts; annotationId must be
	 * non-null.
	 */
	public boolean isDefaultLayer() {
		return annotationId.equalsIgnoreCase(AnnotationDocument.DEFAULT_LAYER_NAME);
	}
	
	public Date getCreatedDate() {
		return createdDate;
	}
	
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deleteable) {
		this.deletable = deleteable;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isNewLayer() {
		return newLayer;
	}

	public void setNewLayer(boolean newLayer) {
		this.newLayer = newLayer;
	}

	public String getAnnotationId() {
		return annotationId;
	}
	
	/**
	 * Alias of getAnnotationId.
	 */
	public String getId() {
		return getAnnotationId();
	}

	public void setAnnotationId(String annotationId) {
		this.annotationId = annotationId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isRedaction() {
		return redaction;
	}

	public void setRedaction(boolean redactionLayer) {
		this.redaction = redactionLayer;
	}

	public int getPermissionLevel() {
		return permissionLevel;
	}

	public void setPermissionLevel(int permissionLevel) {
		this.permissionLevel = permissionLevel;
	}

	/**
	 * On a JSONException the error is logged and the object is returned holding only the fields
	 * put before the failure.
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			// The id, display name and owner are URI-encoded, as fromJson decodes them.
			object.put(ANNOTATION_ID_KEY, SnowURLEncoder.encodeURIComponent(annotationId));
			object.put(DISPLAY_NAME_KEY, SnowURLEncoder.encodeURIComponent(displayName));
			object.put(NEW_LAYER_KEY, newLayer);
			object.put(VISIBLE_KEY, visible);
			object.put(DIRTY_KEY, dirty);
			object.put(OWNER_KEY, SnowURLEncoder.encodeURIComponent(owner));

			// A null date is left out, so fromJson's has check skips it and the date reads back as
			// null.
			if (createdDate != null) {
				object.put(CREATED_DATE_KEY, ThreadSafeDateFormatter.format(DATE_FORMAT, createdDate));
			}

			object.put(DELETABLE_KEY, deletable);
			object.put(REDACTION_KEY, redaction);
			object.put(PERMISSION_LEVEL_KEY, permissionLevel);
		} catch (JSONException e) {
			log.error("Exception while converting annotation layer to JSON", e);
		}

		return object;
	}
	
	/**
	 * Only ParseException is handled here: the date becomes null and the rest of the layer still
	 * loads. A JSONException from getString propagates to fromJson's handler.
	 */
	private static void parseCreatedDate(AnnotationLayerInfo annotationLayer, JSONObject json) {
		// format date using SimpleDateFormat
		try {
			annotationLayer.createdDate = ThreadSafeDateFormatter.parse(DATE_FORMAT, json.getString(CREATED_DATE_KEY));
		} catch (ParseException e) {
			log.error("Exception while parsing create date from JSON", e);
			annotationLayer.createdDate = null;
		}
	}

	/**
	 * newLayer, visible, dirty, annotationId, isDeletable, isRedaction and permissionLevel are
	 * required; displayName, owner and createdDate are optional. If a required key is missing,
	 * reading stops and the partly filled layer is returned, with the remaining fields at false,
	 * null or 0. For example, when dirty is missing, annotationId and everything after it stay
	 * unset.
	 */
	public static AnnotationLayerInfo fromJson(JSONObject json) {

		AnnotationLayerInfo annotationLayer = new AnnotationLayerInfo();
		try {
			annotationLayer.newLayer = json.getBoolean(NEW_LAYER_KEY);
			annotationLayer.visible = json.getBoolean(VISIBLE_KEY);
			annotationLayer.dirty = json.getBoolean(DIRTY_KEY);
			annotationLayer.annotationId = SnowURLEncoder.decodeURIComponent(json.getString(ANNOTATION_ID_KEY));

			// Optional fields are read only when present, so absent ones stay null instead of
			// aborting the read.
			if (json.has(DISPLAY_NAME_KEY)) {
				annotationLayer.displayName = SnowURLEncoder.decodeURIComponent(json.getString(DISPLAY_NAME_KEY));
			}

			if (json.has(OWNER_KEY)) {
				annotationLayer.owner = SnowURLEncoder.decodeURIComponent(json.getString(OWNER_KEY));
			}

			if (json.has(CREATED_DATE_KEY)) {
				parseCreatedDate(annotationLayer, json);
			}

			// These required fields come after the optional ones, so a missing one here still
			// leaves the id, names and date already read.
			annotationLayer.deletable = json.getBoolean(DELETABLE_KEY);
			annotationLayer.redaction = json.getBoolean(REDACTION_KEY);
			annotationLayer.permissionLevel = json.getInt(PERMISSION_LEVEL_KEY);
		} catch (JSONException e) {
			log.error("Exception while reading annotation layer from JSON", e);
		} 

		return annotationLayer;
	}
}
