package com.quanelix.contenthandler;

import com.quanelix.contentadapter.DisplayText;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * A map that holds the values for the Content Handler response (output)
 * plus some static values for our standard keys. The get* methods read
 * specific outputs using these keys.
 */
public class ContentHandlerResult extends HashMap implements Serializable
{

    /**
     * Shared instance of <code>ContentHandlerResult</code>
     * with no data.
     */
    public static final ContentHandlerResult VOID = new ContentHandlerResult();

    /** The users and groups */
    @Deprecated
    public static final String KEY_USERS_AND_GROUPS = "KEY_USERS_AND_GROUPS";

    /** The current user's name. */
    @Deprecated
    public static final String KEY_CURRENT_USER_NAME = "KEY_CURRENT_USER_NAME";

    /**
     * Indicates whether the cache may be used. The values should be Boolean
     * (VALUE_TRUE or VALUE_FALSE).
     */
    public static final String KEY_USE_OF_CACHE_ALLOWED = "KEY_USE_OF_CACHE_ALLOWED";

    /** Value to use for KEY_USE_OF_CACHE_ALLOWED for setting a false value */
    public static final Boolean VALUE_FALSE = Boolean.FALSE ;

    /** Value to use for KEY_USE_OF_CACHE_ALLOWED for setting a true value */
    public static final Boolean VALUE_TRUE = Boolean.TRUE ;

    /** The name of the annotation to use */
    public static final String KEY_ANNOTATION_DISPLAY_NAME = "KEY_ANNOTATION_DISPLAY_NAME";

    /** The ID of the annotation */
    public static final String KEY_ANNOTATION_ID = "KEY_ANNOTATION_ID";
    
    /**
     * A String key like the others in this class. No getter here reads it, so its value type is
     * fixed by whoever puts it.
     */
    public static final String KEY_ALL_ANNOTATIONS_HASH = "KEY_ALL_ANNOTATIONS_HASH";

    /** The document ID of the annotation image */
    @Deprecated
    public static final String KEY_ANNOTATION_IMAGE_DOCUMENT_ID = "KEY_ANNOTATION_IMAGE_DOCUMENT_ID";

    /** The owner of the annotation to use */
    public static final String KEY_ANNOTATION_OWNER = "KEY_ANNOTATION_OWNER";

    /**
     * Hashtable: The property in the hash to tell when the annotation was
     * created
     */
    public static final String KEY_ANNOTATION_CREATED_DATE = "KEY_ANNOTATION_CREATED_DATE";

    /**
     * Hashtable: The property in the hash to tell if the annotation is
     * deletable.
     */
    public static final String KEY_ANNOTATION_DELETABLE = "KEY_ANNOTATION_DELETABLE";

    /**
     * The publishing status of the stamp operation.
     */
    @Deprecated
    public static final String KEY_PUBLISH_STATUS = "KEY_PUBLISH_STATUS";

    /** The permission level of the annotation to use */
    @Deprecated
    public static final String KEY_ANNOTATION_PERMISSION = "KEY_ANNOTATION_PERMISSION";

    /** The session ID of the annotation to use */
    @Deprecated
    public static final String KEY_ANNOTATION_SESSION_ID = "KEY_ANNOTATION_SESSION_ID";

    /** Set the publish status of the stamping operation to success. */
    @Deprecated
    public static final String VALUE_PUBLISH_SUCCESS = "Publish Success";

    /** Set the publish status of the stamping operation to error. */
    @Deprecated
    public static final String VALUE_PUBLISH_ERROR = "Publish Error";

    /** Indicate the document content bytes */
    public static final String KEY_DOCUMENT_CONTENT = "KEY_DOCUMENT_CONTENT";
    
    /** Indicate the document File */
    public static final String KEY_DOCUMENT_FILE = "KEY_DOCUMENT_FILE";

    /**
     * Indicate document content as a List of document elements.
     */
    public static final String KEY_DOCUMENT_CONTENT_ELEMENTS = "KEY_DOCUMENT_CONTENT_ELEMENTS";

    /**
     * Indicate a sparse rendering of a document as a List of
     * sparse elements.
     */
    public static final String KEY_DOCUMENT_SPARSE_ELEMENTS = "KEY_DOCUMENT_SPARSE_ELEMENTS";

    /**
     * The specific page of the document the Handler wants to return as a sparse
     * page.
     */
    public static final String KEY_DOCUMENT_SPARSE_PAGE_INDEX = "KEY_DOCUMENT_SPARSE_PAGE_INDEX";

    /** The number of pages the Handler is sending */
    public static final String KEY_DOCUMENT_SPARSE_RETURN_PAGE_COUNT = "KEY_DOCUMENT_SPARSE_RETURN_PAGE_COUNT";

    /** The total page count of the sparse document */
    public static final String KEY_DOCUMENT_SPARSE_TOTAL_PAGE_COUNT = "KEY_DOCUMENT_SPARSE_TOTAL_PAGE_COUNT";

    /**
     * Indicate whether the external referenced documents were also retrieved.
     */
    public static final String KEY_RETRIEVED_EXTERNAL_REFERENCES = "KEY_RETRIEVED_EXTERNAL_REFERENCES";

    /**
     * The elements for external reference content returned by the Handler.
     */
    public static final String KEY_EXTERNAL_REFERENCE_CONTENT_ELEMENTS = "KEY_EXTERNAL_REFERENCE_CONTENT_ELEMENTS";

    /** Indicate the document content as an InputStream */
    public static final String KEY_DOCUMENT_INPUT_STREAM = "KEY_DOCUMENT_INPUT_STREAM";

    /** Indicate the document display name */
    public static final String KEY_DOCUMENT_DISPLAY_NAME = "KEY_DOCUMENT_DISPLAY_NAME";

    /**
     * Indicate the document metadata as a Hashtable.
     */
    public static final String KEY_METADATA_HASHTABLE = "KEY_METADATA_HASHTABLE";

    /** Indicate the document ID */
    public static final String KEY_DOCUMENT_ID = "KEY_DOCUMENT_ID";

    /**
     * The list of names of annotations associated with the document,
     * String[].
     */
    public static final String KEY_ANNOTATION_NAMES = "KEY_ANNOTATION_NAMES";

    /** Indicate the annotation content */
    public static final String KEY_ANNOTATION_CONTENT = "KEY_ANNOTATION_CONTENT";

    /** Indicate the bookmark content */
    public static final String KEY_BOOKMARK_CONTENT = "KEY_BOOKMARK_CONTENT";

    /** Indicate the watermark content */
    public static final String KEY_WATERMARK_CONTENT = "KEY_WATERMARK_CONTENT";

    /** Indicate the notes content */
    public static final String KEY_NOTES_CONTENT = "KEY_NOTES_CONTENT";

    /**
     * Indicate the notes permissions. Its value should be the String of the
     * permission level.
     */
    @Deprecated
    public static final String KEY_NOTES_PERMISSIONS = "KEY_NOTES_PERMISSIONS";

    /**
     * Indicate the notes templates, as a List of DisplayText.
     */
    @Deprecated
    public static final String KEY_NOTES_TEMPLATES = "KEY_NOTES_TEMPLATES";

    /**
     * Indicate the annotation properties as a Hashtable.
     */
    public static final String KEY_ANNOTATION_PROPERTIES = "KEY_ANNOTATION_PROPERTIES";

    /** Indicate the client XML preferences */
    @Deprecated
    public static final String KEY_CLIENT_PREFERENCES_XML = "KEY_CLIENT_PREFERENCES_XML";

    /**
     * The list of the available document IDs, as a String array.
     */
    public static final String KEY_AVAILABLE_DOCUMENT_IDS = "KEY_AVAILABLE_DOCUMENT_IDS";

    /**
     * The list of the display names of the available documents, as a String array.
     */
    public static final String KEY_AVAILABLE_DISPLAY_NAMES = "KEY_AVAILABLE_DISPLAY_NAMES";

    /**
     * The ID of the document to reload.
     */
    public static final String DOCUMENT_ID_TO_RELOAD = "DOCUMENT_ID_TO_RELOAD";


    /**
     * These deprecated strings equal the same-named constants in ContentHandlerInput, except
     * KEY_EVENT_ROTATE_DEGREES. ContentHandlerInput's version of that key holds
     * "VALUE_EVENT_ROTATE_DEGREES", the same string as VALUE_EVENT_ROTATE_DEGREES below.
     */
    @Deprecated
    public static final String KEY_EVENT = "KEY_EVENT";

    @Deprecated
    public static final String KEY_CLIENT_INSTANCE_ID = "KEY_CLIENT_INSTANCE_ID";

    @Deprecated
    public static final String VALUE_EVENT_PAGE_REQUESTED = "VALUE_EVENT_PAGE_REQUESTED";

    @Deprecated
    public static final String VALUE_EVENT_DOCUMENT_RETRIEVED_FROM_CACHE = "VALUE_EVENT_DOCUMENT_RETRIEVED_FROM_CACHE";

    @Deprecated
    public static final String KEY_EVENT_PAGE_REQUESTED_NUMBER = "KEY_EVENT_PAGE_REQUESTED_NUMBER";

    @Deprecated
    public static final String VALUE_EVENT_SAVE_ANNOTATION = "VALUE_EVENT_SAVE_ANNOTATION";

    @Deprecated
    public static final String VALUE_EVENT_SAVE_DOCUMENT = "VALUE_EVENT_SAVE_DOCUMENT";

    @Deprecated
    public static final String VALUE_EVENT_CLOSE_DOCUMENT = "VALUE_EVENT_CLOSE_DOCUMENT";

    @Deprecated
    public static final String KEY_EVENT_SAVE_ANNOTATION_LAYER_NAME_BASE = "KEY_EVENT_SAVE_ANNOTATION_LAYER_NAME_BASE";


    @Deprecated
    public static final String VALUE_EVENT_ROTATE_PAGE = "VALUE_EVENT_ROTATE_PAGE";

    @Deprecated
    public static final String KEY_EVENT_ROTATE_PAGE = "KEY_EVENT_ROTATE_PAGE";

    /**
     * This string equals ContentHandlerInput.KEY_EVENT_ROTATE_DEGREES.
     */
    @Deprecated
    public static final String VALUE_EVENT_ROTATE_DEGREES = "VALUE_EVENT_ROTATE_DEGREES";

    /**
     * This string differs from ContentHandlerInput.KEY_EVENT_ROTATE_DEGREES, so the two constants
     * do not address the same map entry.
     */
    @Deprecated
    public static final String KEY_EVENT_ROTATE_DEGREES = "KEY_EVENT_ROTATE_DEGREES";


    @Deprecated
    public static final String VALUE_EVENT_PRINT = "VALUE_EVENT_PRINT";

    @Deprecated
    public static final String KEY_EVENT_PRINT_PAGE_NUMBERS = "KEY_EVENT_PRINT_PAGE_NUMBERS";

    @Deprecated
    public static final String VALUE_EVENT_EXPORT = "VALUE_EVENT_EXPORT";

    @Deprecated
    public static final String KEY_EVENT_EXPORT_FORMAT_NAME = "KEY_EVENT_EXPORT_FORMAT_NAME";

    /**
     * @return True if the plugin returned any document content.
     */
    public boolean hasDocumentContent()
    {
        // True if any one of the five document forms is present. An empty array or empty list
        // still counts. Annotation, bookmark, watermark and notes content are not considered.
        return (this.getDocumentContent() != null || this.getDocumentStream() != null
                || this.getDocumentFile() != null || this.getDocumentContentElements() != null
                || this.getDocumentSparseElements() != null);
    }

    /**
     * Null when absent. As with the other getters, a value of another type put under this key
     * throws ClassCastException here.
     */
    public byte[] getDocumentContent()
    {
        return (byte[]) this.get(KEY_DOCUMENT_CONTENT);
    }

    /**
     * The element type is not checked here; any cast happens where the elements are read.
     */
    public List getDocumentContentElements()
    {
        return ((List) this.get(KEY_DOCUMENT_CONTENT_ELEMENTS));
    }

    public List getDocumentSparseElements()
    {
        return ((List) this.get(KEY_DOCUMENT_SPARSE_ELEMENTS));
    }

    /**
     * The stream is returned without being read or closed here.
     */
    public InputStream getDocumentStream()
    {
        return ((InputStream) this.get(KEY_DOCUMENT_INPUT_STREAM));
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getAnnotationNames()
    {
        String[] annotationNames = (String[]) this.get(KEY_ANNOTATION_NAMES);

        return (annotationNames);
    }

    public byte[] getAnnotationContent()
    {
        return ((byte[]) this.get(KEY_ANNOTATION_CONTENT));
    }

    public byte[] getBookmarkContent()
    {
        return ((byte[]) (this.get(KEY_BOOKMARK_CONTENT)));
    }

    public byte[] getWatermarkContent()
    {
        return ((byte[]) (this.get(KEY_WATERMARK_CONTENT)));
    }

    public Hashtable getAnnotationProperties()
    {
        return ((Hashtable) (this.get(KEY_ANNOTATION_PROPERTIES)));
    }

    /**
     * Get the client XML preferences.
     * 
     * @deprecated
     *
     * @return
     *         The client XML preferences,
     *         or <code>null</code> if they have not yet been set.
     */
    @Deprecated
    public String getClientPreferencesXML()
    {
        return ((String)this.get(KEY_CLIENT_PREFERENCES_XML));
    }

    /**
     * Nothing in this class keeps this array the same length as the display names array, so
     * pairing them by index depends on whoever filled both.
     */
    public String[] getAvailableDocumentIds()
    {
        return ((String[])this.get(KEY_AVAILABLE_DOCUMENT_IDS));
    }

    public String[] getAvailableDisplayNames()
    {
        return ((String[])this.get(KEY_AVAILABLE_DISPLAY_NAMES));
    }

    public byte[] getNotesContent()
    {
        return ((byte[]) (this.get(KEY_NOTES_CONTENT)));
    }

    @Deprecated
    public String getNotesPermissionLevel()
    {
        return ((String)this.get(KEY_NOTES_PERMISSIONS));
    }

    /** 
     * Get the document file.
     * 
     * @return The File containing the document, or null if not set.
     * 
     */
    public File getDocumentFile()
    {
        return ((File)this.get(KEY_DOCUMENT_FILE));
    }

    /**
     * Get the list of template DisplayText objects.
     * 
     * @return The list of templates, or null if not set.
     *  
     */
    @Deprecated
    public List<DisplayText> getNotesTemplates()
    {
        // The raw List is cast to List<DisplayText> unchecked. An element of another type only
        // fails when it is used as a DisplayText.
        return ((List)this.get(KEY_NOTES_TEMPLATES));
    }
}

/* end of file */
