package com.quanelix.cache.annotation;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.cache.NoteCollection;
import com.quanelix.cache.XmlWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Keeps the pages of an annotated document together with its annotation
 * layers, notes, bookmarks and annotation index.
 */
public class AnnotationDocument extends ArrayList<ServerReferencePageData> {

	public static final String DEFAULT_LAYER_NAME = "Default";
	public static final String REDACTIONS_LAYER_NAME = "**Redactions**";

	private String documentId;
	private String displayName;
	private AnnotationLayerList layers;
	private NoteCollection layerCollection;
	/** Bookmarks are a map of String (page number) to a list of bookmark names */
	private Map<String, ArrayList> bookmarks;
	private WatermarkCollection annotationIndex;
	private boolean dirty;
	private boolean processed;
	private boolean hasUserData;
	private boolean exportable = false;
	private boolean suppressed = false;
	private boolean reflowed = false;
	private boolean locked = false;
	private boolean contentSaved = false;
	/**
	 * Documents default to Document view mode, and start unlocked, not exportable, not suppressed
	 * and not reflowed.
	 */
	private MediaType viewMode = MediaType.Document;

	private HashMap attributes;

	/**
	 * The display name starts equal to the document id; no pages exist until resetPages or add.
	 */
	public AnnotationDocument(String documentId) {
		this.documentId = documentId;
		this.displayName = documentId;
		this.layers = new AnnotationLayerList();
	}

	public int getCollectionSize() {
		if (null == layerCollection) return 0;
		return layerCollection.getNoteCount();
	}

	/**
	 * Creates an empty note collection if none exists, then returns the collection as XML after
	 * touchNotes.
	 */
	public String getCollectionName() {
		if (null == layerCollection) {
			ensureLayerCollection();
		}
		layerCollection.touchNotes();
		return layerCollection.toXml();
	}

	/**
	 * Ensures that there is a layer collection currently available.  This will be created
	 * if there is not one available.
	 * @return a NoteCollection object that can be used for note CRUD.
	 */
	public NoteCollection ensureLayerCollection() {
		// Created lazily on first use and reused afterwards.
		if (null == layerCollection) {
			layerCollection = new NoteCollection();
		}
		return layerCollection;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	/**
	 * Storing any attribute marks the document as holding user data, even when the value is null.
	 */
	public void putAttribute(Object key, Object value) {
		hasUserData = true;
		if (attributes == null) {
			attributes = new HashMap();
		}
		attributes.put(key, value);
	}

	public Object getAttribute(Object key) {
		if (attributes == null) {
			return null;
		}
		return attributes.get(key);
	}

	/**
	 * Returns a copy, or an immutable empty map when nothing was stored.
	 */
	public Map getAttributes() {
		if (attributes == null) {
			return Collections.emptyMap();
		}
		return new HashMap(attributes);
	}

	public Map<String, ArrayList> getBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(Map<String, ArrayList> bookmarks) {
		this.bookmarks = bookmarks;
	}

	public boolean hasBookmarks() {
		return bookmarks != null && bookmarks.size() > 0;
	}

	/**
	 * Counts notes in the note collection; the annotation layer list is not consulted.
	 */
	public boolean hasLayers() {
		return null != layerCollection && layerCollection.getNoteCount() > 0;
	}

	public boolean hasAnnotationIndex() {
		return annotationIndex != null && annotationIndex.size() > 0;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setHasUserData(boolean hasUserData) {
		this.hasUserData = hasUserData;
	}

	public void setExportable(boolean isExportable) {
		this.exportable = isExportable;
	}

	public void setSuppressed(boolean isSuppressed) {
		this.suppressed = isSuppressed;
	}

	public void setReflowed(boolean isReflowed) {
		this.reflowed = isReflowed;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isProcessed() {
		return processed;
	}

	public boolean isExportable() {
		return exportable;
	}

	public boolean isSuppressed() {
		return suppressed;
	}

	public boolean isReflowed() {
		return reflowed;
	}

	public boolean hasUserData() {
		return hasUserData;
	}

	public void setContentSaved(boolean contentSaved) {
		this.contentSaved = contentSaved;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean isLocked) {
		this.locked = isLocked;
	}

	public String getDocumentId() {
		return documentId;
	}

	public ServerReferencePageData getPage(int pageIndex) {
		// Negative indexes clamp to page 0, so getPage(-3) returns the first page; indexes past
		// the end return null.
		if (pageIndex < 0) {
			pageIndex = 0;
		}
		if (pageIndex < size()) return (ServerReferencePageData) this.get(pageIndex);
		return null;
	}

	public int getLayerListSize() {
		return this.layers.getLayerCount();
	}

	public AnnotationLayer2 getLayer(int i) {
		return (AnnotationLayer2) this.layers.getLayerAt(i);
	}

	public void setLayerCollection(String aNoteXml) throws VirtualViewerAPIException {
		// Null or blank XML keeps the current collection rather than clearing it.
		if (null != aNoteXml && !aNoteXml.trim().equalsIgnoreCase("")) {
			layerCollection = new NoteCollection(aNoteXml);
		}
	}

	/**
	 * Applies an entire map of conditional layers to this annotation document,
	 * putting them onto the correct layer list when applied to the sub docs.
	 */
	public void applyLayerMap(Map<String, ConditionalAnnotationLayer[]> layerMap) throws VirtualViewerAPIException {
		// Each conditions array is indexed by the page's index within its own sub-document, so it
		// needs an entry at every index of that document that a page here uses.
		for (int i = 0; i < this.size(); i++) {
			ServerReferencePageData page = this.get(i);
			String docId = page.getDocumentId();
			ConditionalAnnotationLayer[] layerList = layerMap.get(docId);
			if (null != layerList) {
				for (ConditionalAnnotationLayer conditionalAnnotationLayer : layerList) {
					// Layers are shared by id across pages; the first conditional layer seen with
					// an id defines its metadata.
					AnnotationLayer2 newLayer = layers.getLayerById(conditionalAnnotationLayer.getAnnotationId());
					if (null == newLayer) {
						newLayer = new AnnotationLayer2(conditionalAnnotationLayer.getAnnotationId(), conditionalAnnotationLayer.getDisplayName(), conditionalAnnotationLayer.isNewLayer(),
								conditionalAnnotationLayer.getOwner(), conditionalAnnotationLayer.getCreatedDate(), conditionalAnnotationLayer.isDeletable(), conditionalAnnotationLayer.isRedaction(),
								conditionalAnnotationLayer.getPermissionLevel());
						layers.addLayer(newLayer);
					}
					page.addAnnotationPageForLayer(newLayer, new AnnotationPageLayer(docId, newLayer.getAnnotationId(), page.getPageIndex(), conditionalAnnotationLayer.conditions[page.getPageIndex()]));
				}
			}
		}
	}

	/**
	 * Every conditions array needs an entry for each page of this document.
	 */
	public void applyLayers(ConditionalAnnotationLayer[] layerList) throws VirtualViewerAPIException {
		for (ConditionalAnnotationLayer newLayer2 : layerList) {
			AnnotationLayer2 newLayer = layers.getLayerById(newLayer2.getAnnotationId());
			if (null == newLayer) {
				newLayer = new AnnotationLayer2(newLayer2.getAnnotationId(), newLayer2.getDisplayName(), newLayer2.isNewLayer(), newLayer2.getOwner(), newLayer2.getCreatedDate(),
						newLayer2.isDeletable(), newLayer2.isRedaction(), newLayer2.getPermissionLevel());
				layers.addLayer(newLayer);
			}
			for (int i = 0; i < this.size(); i++) {
				ServerReferencePageData page = (ServerReferencePageData) this.getPage(i);
				page.addAnnotationPageForLayer(newLayer, new AnnotationPageLayer(documentId, newLayer.getAnnotationId(), i, newLayer2.conditions[i]));
			}
		}
	}

	/**
	 * Switches to using server-side pages.  Any information is lost.
	 * @param numPages number of pages to reset to
	 */
	public void resetPages(int numPages) {
		// removeRange is protected in ArrayList and is reachable here because this class extends
		// it. All page state is discarded and dirty is cleared.
		this.removeRange(0, this.size());
		for (int i = 0; i < numPages; i++) {
			this.add(new ServerReferencePageData(i, documentId, false));
		}
		this.dirty = false;
	}

	public WatermarkCollection getAnnotationIndex() {
		return annotationIndex;
	}

	public void setAnnotationIndex(WatermarkCollection annotationIndex) {
		this.annotationIndex = annotationIndex;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		// Renaming always marks the document dirty.
		setDirty(true);
	}

	public AnnotationLayerList getLayers() {
		return layers;
	}

	public void setLayers(AnnotationLayerList layers) {
		this.layers = layers;
	}

	/**
	 * bookmarks must be non-null. Null pages means every page index from 0 to size-1. Bookmarks are
	 * looked up by the page index as a String and written one element per name.
	 */
	public String toBookmarksXml(int[] pages) {
		XmlWriter bk = new XmlWriter();
		bk.appendText("<snbd_bookmarks>");
		if (pages == null) {
			pages = new int[this.size()];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = i;
			}
		}
		for (int i = 0; i < pages.length; i++) {
			ArrayList names = bookmarks.get(String.valueOf(pages[i]));
			if (names != null) {
				bk.appendText("<page pagenumber=\"" + i + "\">");
				for (Object name : names) {
					bk.appendText("<bookmark name=\"" + name + "\"></bookmark>");
				}
				bk.appendText("</page>");
			}
		}
		bk.appendText("</snbd_bookmarks>");
		return bk.toString();
	}

	public JSONArray getAnnotationIndexJson() {
		JSONArray watermarks = new JSONArray();
		if (null != this.annotationIndex) {
			watermarks = this.annotationIndex.toJson();
		}
		return watermarks;
	}

	/**
	 * Replaces bookmarks only on success. Any error, including a missing pagenumber or name
	 * attribute, is rethrown as VirtualViewerAPIException and leaves the old map.
	 */
	public void parseBookmarksXml(String xmlStr) throws VirtualViewerAPIException {
		try {
			if (xmlStr == null || xmlStr.trim().isEmpty()) {
				// if xmlStr has no value, return an empty bookmarks.
				bookmarks = new HashMap();
				return;
			}
			// Step.1 read pages
			HashMap bks = new HashMap();
			List bkList = SnowXMLParser.getXMLTagValue(xmlStr, "page");

			// Step.2 create pages
			if (bkList.size() > 0) {
				for (int i = 0; i < bkList.size(); i++) {
					ArrayList innerbkList = new ArrayList();
					String bookmarknamePage = "";
					String bookmarknamePagenumber = "";
					XMLNode nodePage = (XMLNode) bkList.get(i);
					bookmarknamePage = nodePage.getChildXML();
					bookmarknamePagenumber = (String) nodePage.getAtttrbutes().get("pagenumber");
					// Quote characters become spaces and are trimmed, so a value of "3" with its
					// quotes yields 3.
					bookmarknamePagenumber = bookmarknamePagenumber.replace('"', ' ').trim();

					// Step.3 read bookmarks.
					List innerbkList1 = SnowXMLParser.getXMLTagValue(bookmarknamePage, "bookmark");
					// Pages without bookmark entries are left out of the map.
					if (innerbkList1.size() > 0) {
						for (int j = 0; j < innerbkList1.size(); j++) {
							String bookmarknameBookmark = "";
							XMLNode nodeBookmark = (XMLNode) innerbkList1.get(j);
							bookmarknameBookmark = (String) nodeBookmark.getAtttrbutes().get("name");
							bookmarknameBookmark = bookmarknameBookmark.replace('"', ' ').trim();

							// Step.4 Add bookmarks.
							innerbkList.add(bookmarknameBookmark);
						}
						// A repeated page number replaces the earlier page's list.
						bks.put(bookmarknamePagenumber, innerbkList);
					}
				}
			}
			bookmarks = bks;
		} catch (Exception e) {
			throw new VirtualViewerAPIException(e);
		}
	}

	/**
	 * Determines whether this AnnotationDocument has changes to pages that have already been obtained
	 * @return true if changes exist on the pages, false otherwise
	 */
	public boolean hasPageChanges() {
		// loop through any existing pages to see whether values have deviated
		for (int i = 0; i < this.size(); i++) {
			ServerReferencePageData page = (ServerReferencePageData) this.getPage(i);
			// A null entry in the list fails this test and counts as a change.
			if (!(page instanceof ServerReferencePageData)) {
				return true;
			}
			ServerReferencePageData serverRPD = (ServerReferencePageData) page;
			// Any value off the defaults counts as a change: offsets 0, zoom 100, not inverted,
			// rotation 0, brightness 0.
			if (serverRPD.getOffsetX() != 0 || serverRPD.getOffsetY() != 0 || serverRPD.getZoomPercent() != 100 || serverRPD.isInvertImage() != false || serverRPD.getRotateAngle() != 0 || serverRPD.getBrightness() != 0) {
				return true;
			}
		}
		return false;
	}

	public MediaType getViewMode() {
		return viewMode;
	}

	public void setViewMode(MediaType viewMode) {
		this.viewMode = viewMode;
	}

}
