/*
 * Serializes an AnnotationDocument to a JSON string and rebuilds one from it. toJson writes the ID
 * and display name URL-encoded, the modified flags, media type, layer list, notes, bookmarks,
 * watermarks and one entry per page. fromJson reads each optional key only if present, decodes
 * strings back and parses pages through ServerReferencePageData. Both catch JSONException, log it
 * and return what was built up to that point.
 */
package com.quanelix.cache.annotation;

import Snow.SnowURLEncoder;

import com.quanelix.cache.Note;
import com.quanelix.common.utils.SnowLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Converts AnnotationDocument to and from a JSON string. Each flag key maps to the accessor named
 * after it: pagesModifiedSinceInit to isPagesModified, isCompoundDocument to isCompoundDocument.
 */
public class DocumentJson
{
	/**
	 * Key of the array holding one JSON object per page, written by toJson and read by fromJson.
	 */
	private static final String PAGE_DATA_KEY = "pageData";
	private static final String WATERMARKS_KEY = "watermarks";
	private static final String BOOKMARKS = "bookmarks";
	private static final String DOCUMENT_NOTES = "documentNotes";
	private static final String LAYER_MANAGER = "layerManager";
	private static final String ANNOTATIONS_MODIFIED = "annotationsModifiedSinceInit";
	private static final String METADATA_MODIFIED = "metadataModifiedSinceInit";
	private static final String PAGES_MODIFIED = "pagesModifiedSinceInit";
	private static final String BOOKMARKS_MODIFIED = "bookmarksModifiedSinceInit";
	private static final String NOTES_MODIFIED = "notesModifiedSinceInit";
	private static final String WATERMARKS_MODIFIED = "watermarksModifiedSinceInit";
	private static final String IS_COMPOUND = "isCompoundDocument";
	private static final String DISPLAY_NAME = "displayName";
	private static final String MEDIA_TYPE = "mediaType";
	/**
	 * Prefix for the log messages in toJson, collectBookmarks and fromJson.
	 */
	private static final String ERROR_MESSAGE = "Error logging properties: ";

	private static final Logger LOG = SnowLoggerFactory
		.getLogger(DocumentJson.class);
	
	/**
	 * Private constructor; only the static methods are meant to be used.
	 */
	private DocumentJson()
	{
	}

	public static String toJson(AnnotationDocument doc)
	{
		JSONObject jsonDoc = new JSONObject();
		try
		{	
			// IDs and display names are URL-encoded on write and decoded in fromJson, so the two
			// sides must stay paired.
			jsonDoc.put("documentId", SnowURLEncoder.encodeURIComponent(doc.getDocumentId()));
			jsonDoc.put(DISPLAY_NAME,SnowURLEncoder.encodeURIComponent(doc.getDisplayName()));
			jsonDoc.put(PAGES_MODIFIED,doc.isPagesModified());
			jsonDoc.put(METADATA_MODIFIED,doc.isMetadataModified());
			jsonDoc.put(ANNOTATIONS_MODIFIED,doc.isAnnotationsModified());
			jsonDoc.put(BOOKMARKS_MODIFIED,doc.isBookmarksModified());
			jsonDoc.put(NOTES_MODIFIED,doc.isNotesModified());
			jsonDoc.put(WATERMARKS_MODIFIED,doc.isWatermarksModified());
			jsonDoc.put(IS_COMPOUND,doc.isCompoundDocument()); 
			// fromJson reads this back with MediaType.valueOf, which throws
			// IllegalArgumentException for a name that is not a constant of the enum; that
			// exception is not caught there.
			jsonDoc.put(MEDIA_TYPE, doc.getViewMode());
			jsonDoc.put(LAYER_MANAGER, doc.getLayers().toJson());
			jsonDoc.put(DOCUMENT_NOTES, doc.ensureNotes().toJson());
			
			// Bookmarks are left out whenever the encoded ID contains "VirtualDocument" anywhere,
			// even if the document has bookmarks.
			boolean isVirtualDocument = SnowURLEncoder.encodeURIComponent(doc.getDocumentId()).contains("VirtualDocument");
			if(doc.hasBookmarks() && !isVirtualDocument)
				jsonDoc.put(BOOKMARKS, collectBookmarks(doc));
			if(doc.hasWatermarks())
				jsonDoc.put(WATERMARKS_KEY, doc.getWatermarksJson());
			
			JSONArray jsonList = new JSONArray();
			// Iterating the document yields its pages in order; each page supplies its own JSON
			// through toJson.
			for (ServerReferencePageData pd : doc)
			{
				jsonList.put(pd.toJson());
			}
			jsonDoc.put(PAGE_DATA_KEY, jsonList);
		}
		catch (JSONException e)
		{
			// The error is logged only at trace level, and the partly filled object is still
			// turned into a string.
			LOG.trace(ERROR_MESSAGE,e);
		}
		return jsonDoc.toString();
	}

	private static JSONObject collectBookmarks(AnnotationDocument doc)
	{
		JSONObject jsonBookmarks = new JSONObject();
		try
		{
			// Keys are cast to String and values to Collection, and each value is written as a
			// JSON array under its key; an entry of another type throws ClassCastException, which
			// is not caught.
			for (Map.Entry e : doc.getBookmarks().entrySet())
			{
				jsonBookmarks.put((String) e.getKey(), (Collection) e.getValue());	
			}
		}
		catch (JSONException e)
		{
			LOG.warn(ERROR_MESSAGE,e);
		}
		return jsonBookmarks;
	}
	
	public static AnnotationDocument fromJson(String json)
	{
		// Stays null when the input is not valid JSON or lacks documentId, so callers must check
		// for null.
		AnnotationDocument result = null;
		try
		{
			JSONObject jsonDoc = new JSONObject(json);
			// documentId is the only required key; every other key is read only if present.
			result = new AnnotationDocument(SnowURLEncoder.decodeURIComponent(jsonDoc.getString("documentId")));

			if(jsonDoc.has(DISPLAY_NAME))
				result.setDisplayName(SnowURLEncoder.decodeURIComponent(jsonDoc.getString(DISPLAY_NAME)));
			
			if(jsonDoc.has(MEDIA_TYPE)) 
				result.setViewMode(MediaType.valueOf(jsonDoc.getString(MEDIA_TYPE))); 
			
			if(jsonDoc.has(LAYER_MANAGER)){
				JSONObject layerManager = jsonDoc.getJSONObject(LAYER_MANAGER);
				result.setLayers(AnnotationLayerList.fromJson(layerManager));
			}

			if(jsonDoc.has("propertyHash"))
			{
				JSONObject properties = jsonDoc.getJSONObject("propertyHash");
				restoreProperties(properties, result);
            }
			
			if(jsonDoc.has(PAGE_DATA_KEY))
			{
				List<ServerReferencePageData> jsonList = ServerReferencePageData.fromJsonArray(jsonDoc.getJSONArray(PAGE_DATA_KEY));
				// The parsed pages are appended to the document just constructed.
				result.addAll(jsonList);
			}
			
			// The flags are applied after the pages are added, so the stored values are the ones
			// this method writes last.
			if(jsonDoc.has(PAGES_MODIFIED)) 
				result.setPagesModified(jsonDoc.getBoolean(PAGES_MODIFIED));
			if(jsonDoc.has(METADATA_MODIFIED))  
				result.setMetadataModified(jsonDoc.getBoolean(METADATA_MODIFIED));
			if(jsonDoc.has(ANNOTATIONS_MODIFIED))
				result.setAnnotationsModified(jsonDoc.getBoolean(ANNOTATIONS_MODIFIED));
			if(jsonDoc.has(BOOKMARKS_MODIFIED))
				result.setBookmarksModified(jsonDoc.getBoolean(BOOKMARKS_MODIFIED));
			if(jsonDoc.has(NOTES_MODIFIED))
				result.setNotesModified(jsonDoc.getBoolean(NOTES_MODIFIED));
			if(jsonDoc.has(WATERMARKS_MODIFIED))
				result.setWatermarksModified(jsonDoc.getBoolean(WATERMARKS_MODIFIED));
			if(jsonDoc.has(IS_COMPOUND))
				result.setCompoundDocument(jsonDoc.getBoolean(IS_COMPOUND));
			if(jsonDoc.has(DOCUMENT_NOTES))
			{
				JSONObject jNoteCollection = jsonDoc.getJSONObject(DOCUMENT_NOTES);
				// Once documentNotes is present its notes array is required; a missing one throws
				// JSONException and ends parsing of every key after it.
				JSONArray notes = jNoteCollection.getJSONArray("notes");
				for(int i = 0; i < notes.length(); i++){ 				
					JSONObject jNote = notes.getJSONObject(i);
	                String userId = SnowURLEncoder.decodeURIComponent(jNote.getString("userId"));
		            String noteText = SnowURLEncoder.decodeURIComponent(jNote.getString("text"));
		            String createDate = jNote.getString("createDate");
		            // editDate and idxFlag accept any JSON type via toString; createDate must be a
		            // string. Note.toJson leaves idxFlag out when a note has none.
		            String editDate = jNote.get("editDate").toString();
		            String idxFlag = jNote.optString("idxFlag", null);
					Note note= new Note(userId, createDate, editDate, noteText, idxFlag); 		
					// Notes are appended in array order to the collection returned by ensureNotes.
					result.ensureNotes().addNote(note); 
				}
			}
			if(jsonDoc.has(BOOKMARKS))
			{
				HashMap<String, ArrayList> bookmarks = new HashMap<String, ArrayList>();
				JSONObject bookmarksJson = jsonDoc.getJSONObject(BOOKMARKS);
	            JSONArray pgs = bookmarksJson.names();
	            for(int i=0; i < bookmarksJson.length(); i++){
	            	// Each bookmark key must parse as an integer; a key such as "intro" throws
	            	// JSONException and stops the rest of fromJson.
	            	int pg = pgs.getInt(i);
	        		JSONArray val = bookmarksJson.getJSONArray("" +pg);
	            	ArrayList bkmrk = new ArrayList();
	            	// Only the first string of each array is kept, e.g. {"3":["Intro","Summary"]}
	            	// restores "3" mapped to ["Intro"].
	            	bkmrk.add(val.getString(0));
					bookmarks.put("" + pg, bkmrk);
	            }
	            result.setBookmarks(bookmarks);
			}
			if(jsonDoc.has(WATERMARKS_KEY)){
				JSONArray jWm = jsonDoc.getJSONArray(WATERMARKS_KEY);
				result.setWatermarks(new WatermarkCollection(jWm));
			}
		}	
		catch (JSONException e)
		{
			// The returned document may already hold every field read before the failure.
			LOG.warn(ERROR_MESSAGE,e);	
		}
		return result;
	}

	private static void restoreProperties(JSONObject jObj,
	        AnnotationDocument doc)
	{
		@SuppressWarnings("unchecked")
		Iterator<String> keys = jObj.keys();
    	while(keys.hasNext())
    	{
    		String key = keys.next();
			try
            {
	            // Each property value is stored as read; a failure on one key is logged and the
	            // loop moves on to the next key.
	            doc.putCustomProperty(key, jObj.get(key));
            }
            catch (JSONException e)
            {
                LOG.error("JSONException while setting document properties", e);
            }
    	}
	}

}
