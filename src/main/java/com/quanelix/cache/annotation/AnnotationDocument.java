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
 * layers, notes, bookmarks and watermarks.
 */
public class AnnotationDocument extends ArrayList<ServerReferencePageData> {

	public static final String DEFAULT_LAYER_NAME = "Default";
	public static final String REDACTIONS_LAYER_NAME = "**Redactions**";

	private String documentId;
	private String displayName;
	private AnnotationLayerList layers;
	private NoteCollection notes;
	/** Bookmarks are a map of String (page number) to a list of bookmark names */
	private Map<String, ArrayList> bookmarks;
	private WatermarkCollection watermarks;
	private boolean pagesModified;
	private boolean annotationsModified;
	private boolean metadataModified;
	private boolean bookmarksModified = false;
	private boolean notesModified = false;
	private boolean watermarksModified = false;
	private boolean compoundDocument = false;
	private boolean contentSaved = false;
	/**
	 * Documents default to Document view mode, and start as no compound document with nothing
	 * modified.
	 */
	private MediaType viewMode = MediaType.Document;

	private HashMap customProperties;

	/**
	 * The display name starts equal to the document id; no pages exist until resetPages or add.
	 */
	public AnnotationDocument(String documentId) {
		this.documentId = documentId;
		this.displayName = documentId;
		this.layers = new AnnotationLayerList();
	}

	public int getNoteCount() {
		if (null == notes) return 0;
		return notes.getNoteCount();
	}

	/**
	 * Creates an empty note collection if none exists, then returns the collection as XML after
	 * touchNotes.
	 */
	public String getNotesXml() {
		if (null == notes) {
			ensureNotes();
		}
		notes.touchNotes();
		return notes.toXml();
	}

	/**
	 * Ensures that there is a layer collection currently available.  This will be created
	 * if there is not one available.
	 * @return a NoteCollection object that can be used for note CRUD.
	 */
	public NoteCollection ensureNotes() {
		// Created lazily on first use and reused afterwards.
		if (null == notes) {
			notes = new NoteCollection();
		}
		return notes;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public void setAnnotationsModified(boolean annotationsModified) {
		this.annotationsModified = annotationsModified;
	}

	/**
	 * Storing any attribute marks the document as holding user data, even when the value is null.
	 */
	public void putCustomProperty(Object key, Object value) {
		metadataModified = true;
		if (customProperties == null) {
			customProperties = new HashMap();
		}
		customProperties.put(key, value);
	}

	public Object getCustomProperty(Object key) {
		if (customProperties == null) {
			return null;
		}
		return customProperties.get(key);
	}

	/**
	 * Returns a copy, or an immutable empty map when nothing was stored.
	 */
	public Map getCustomProperties() {
		if (customProperties == null) {
			return Collections.emptyMap();
		}
		return new HashMap(customProperties);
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
	public boolean hasNotes() {
		return null != notes && notes.getNoteCount() > 0;
	}

	public boolean hasWatermarks() {
		return watermarks != null && watermarks.size() > 0;
	}

	public void setPagesModified(boolean pagesModified) {
		this.pagesModified = pagesModified;
	}

	public void setMetadataModified(boolean metadataModified) {
		this.metadataModified = metadataModified;
	}

	public void setBookmarksModified(boolean bookmarksModified) {
		this.bookmarksModified = bookmarksModified;
	}

	public void setNotesModified(boolean notesModified) {
		this.notesModified = notesModified;
	}

	public void setWatermarksModified(boolean watermarksModified) {
		this.watermarksModified = watermarksModified;
	}

	public boolean isPagesModified() {
		return pagesModified;
	}

	public boolean isAnnotationsModified() {
		return annotationsModified;
	}

	public boolean isBookmarksModified() {
		return bookmarksModified;
	}

	public boolean isNotesModified() {
		return notesModified;
	}

	public boolean isWatermarksModified() {
		return watermarksModified;
	}

	public boolean isMetadataModified() {
		return metadataModified;
	}

	public void setContentSaved(boolean contentSaved) {
		this.contentSaved = contentSaved;
	}

	public boolean isCompoundDocument() {
		return compoundDocument;
	}

	public void setCompoundDocument(boolean isCompoundDocument) {
		this.compoundDocument = isCompoundDocument;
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
		if (pageIndex < size()) return this.get(pageIndex);
		return null;
	}

	public int getLayerListSize() {
		return this.layers.getLayerCount();
	}

	public AnnotationLayerInfo getLayer(int i) {
		return this.layers.getLayerAt(i);
	}

	public void setNotesXml(String aNoteXml) throws VirtualViewerAPIException {
		// Null or blank XML keeps the current collection rather than clearing it.
		if (null != aNoteXml && !aNoteXml.trim().equalsIgnoreCase("")) {
			notes = new NoteCollection(aNoteXml);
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
					AnnotationLayerInfo newLayer = layers.getLayerById(conditionalAnnotationLayer.getAnnotationId());
					if (null == newLayer) {
						newLayer = new AnnotationLayerInfo(conditionalAnnotationLayer.getAnnotationId(), conditionalAnnotationLayer.getDisplayName(), conditionalAnnotationLayer.isNewLayer(),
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
		for (ConditionalAnnotationLayer conditionalAnnotationLayer : layerList) {
			AnnotationLayerInfo newLayer = layers.getLayerById(conditionalAnnotationLayer.getAnnotationId());
			if (null == newLayer) {
				newLayer = new AnnotationLayerInfo(conditionalAnnotationLayer.getAnnotationId(), conditionalAnnotationLayer.getDisplayName(), conditionalAnnotationLayer.isNewLayer(), conditionalAnnotationLayer.getOwner(), conditionalAnnotationLayer.getCreatedDate(),
						conditionalAnnotationLayer.isDeletable(), conditionalAnnotationLayer.isRedaction(), conditionalAnnotationLayer.getPermissionLevel());
				layers.addLayer(newLayer);
			}
			for (int i = 0; i < this.size(); i++) {
				ServerReferencePageData page = this.getPage(i);
				page.addAnnotationPageForLayer(newLayer, new AnnotationPageLayer(documentId, newLayer.getAnnotationId(), i, conditionalAnnotationLayer.conditions[i]));
			}
		}
	}

	/**
	 * Switches to using server-side pages.  Any information is lost.
	 * @param numPages number of pages to reset to
	 */
	public void resetPages(int numPages) {
		// removeRange is protected in ArrayList and is reachable here because this class extends
		// it. All page state is discarded and pagesModified is cleared.
		this.removeRange(0, this.size());
		for (int i = 0; i < numPages; i++) {
			this.add(new ServerReferencePageData(i, documentId, false));
		}
		this.pagesModified = false;
	}

	public WatermarkCollection getWatermarks() {
		return watermarks;
	}

	public void setWatermarks(WatermarkCollection watermarks) {
		this.watermarks = watermarks;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		// Renaming always marks the pages modified.
		setPagesModified(true);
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

	public JSONArray getWatermarksJson() {
		JSONArray json = new JSONArray();
		if (null != this.watermarks) {
			json = this.watermarks.toJson();
		}
		return json;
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
			ServerReferencePageData page = this.getPage(i);
			// A null entry in the list fails this test and counts as a change.
			if (!(page instanceof ServerReferencePageData)) {
				return true;
			}
			// Any value off the defaults counts as a change: offsets 0, zoom 100, not inverted,
			// rotation 0, brightness 0.
			if (page.getOffsetX() != 0 || page.getOffsetY() != 0 || page.getZoomPercent() != 100 || page.isInvertImage() != false || page.getRotateAngle() != 0 || page.getBrightness() != 0) {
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
