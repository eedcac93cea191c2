package com.quanelix.contenthandler;

import com.quanelix.common.transport.AnnotationLayer;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * A map that holds the values for the Content Handler request (input).  The various
 * set* methods put specific item types in the map, and these items can then be accessed
 * using the get* methods.  You can also manipulate the map directly if you wish.
 */
public class ContentHandlerInput extends HashMap
{

	/*
     * This is the key, and the known possible values, for the action which the user wants to perform.
     */
    
    /** Use as a key to retrieve the action to perform.*/
    public static final Object KEY_CACHE_ACTION = new Object();
    /** Tells the cache to get the default cache entry for the current action. */
    public static final Object VALUE_CACHE_ACTION_GET = "VALUE_CACHE_ACTION_GET";
    /** Tells the cache to put the default cache entry for the current action. */
    public static final Object VALUE_CACHE_ACTION_PUT = "VALUE_CACHE_ACTION_PUT";
    
    /**
     * Use as a key to retrieve the client instance ID: KEY_CLIENT_INSTANCE_ID
     */
    public static final Object KEY_CLIENT_INSTANCE_ID = new Object();

    /**
     * Use as a key to retrieve the client XML preferences: KEY_CLIENT_PREFERENCES_XML
     * 
     * @deprecated
     */
    @Deprecated
    public static final Object KEY_CLIENT_PREFERENCES_XML = new Object();

    /**
     * Use as a key to retrieve the documentId value: KEY_DOCUMENT_ID
     */
    public static final Object KEY_DOCUMENT_ID = new Object();
    
    /**
     * Use as a key to retrieve the document display name: KEY_DOCUMENT_DISPLAY_NAME
     */
    public static final Object KEY_DOCUMENT_DISPLAY_NAME = new Object();
    
    /**
     * Use as a key to retrieve the annotationId value: KEY_ANNOTATION_ID
     */
    public static final Object KEY_ANNOTATION_ID = new Object();
    
    /**
     * Use as a key to retrieve the httpServletRequest value: KEY_HTTP_SERVLET_REQUEST
     */
    public static final Object KEY_HTTP_SERVLET_REQUEST = new Object();
    
    /**
     * Use as a key to retrieve the mergeAnnotations value: KEY_MERGE_ANNOTATIONS
     */
    public static final Object KEY_MERGE_ANNOTATIONS = new Object();
    
    /**
     * Use as a key to retrieve the document content: KEY_DOCUMENT_CONTENT
     */
    public static final Object KEY_DOCUMENT_CONTENT = new Object();
    
    /**
     * Holds the Integer put by setDocumentPageCount. Like the other Object keys, it matches only
     * by identity, because HashMap falls back to Object.equals here. No string or copy can stand
     * in for it, unlike the String KEY_EVENT family below.
     */
    public static final Object KEY_PAGE_COUNT = new Object();
    
    /**
     * Holds the Integer put by setDocumentFormat. When this key is absent, getDocumentFormat
     * reports -1.
     */
    public static final Object KEY_DOCUMENT_FORMAT = new Object();
    
    /**
     * Use as a key to retrieve the document File: KEY_DOCUMENT_FILE
     * The type of element to store in the map for this key is <code>File</code>.
     * 
     * @deprecated
     */
    @Deprecated
    public static final Object KEY_DOCUMENT_FILE = new Object();
    
    /**
     * Use as a key to retrieve the bookmark content: KEY_BOOKMARK_CONTENT
     */
    public static final Object KEY_BOOKMARK_CONTENT = new Object();
    
    /**
     * Use as a key to retrieve the notes content: KEY_NOTES_CONTENT
     */
    public static final Object KEY_NOTES_CONTENT = new Object();
    
    /**
     * Use as a key to retrieve the watermark content: KEY_WATERMARK_CONTENT
     */
    public static final Object KEY_WATERMARK_CONTENT = new Object();
    
    /**
     * Use as a key to retrieve the annotation content: KEY_ANNOTATION_CONTENT
     */
    public static final Object KEY_ANNOTATION_CONTENT = new Object();
    
    /**
     *  Use as a key to retrieve the AnnotationLayer information: KEY_ANNOTATION_LAYERS
     */
    public static final Object KEY_ANNOTATION_LAYERS = new Object();
    
    /**
     * Use as a key to retrieve the stamp status: KEY_STAMP_STATUS
     * 
     * @deprecated
     */
    @Deprecated
    public static final Object KEY_STAMP_STATUS = new Object();
    
    /**
     * Use as a key to retrieve the annotation properties: KEY_ANNOTATION_PROPERTIES
     */
    public static final Object KEY_ANNOTATION_PROPERTIES = new Object();
    
    /**
     * Use as a key to retrieve the requested sparse page index.
     * 
     * The type of element to store in the map for this key is <code>Integer</code>.
     * 
     * @see #setSparseRequestedPageIndex(Integer)
     * @see #KEY_SPARSE_PAGE_COUNT
     * @see #getSparseRequestedPageIndex()
     */
    public static final Object KEY_SPARSE_PAGE_INDEX = new Object();
    
    /**
     * Use as a key to retrieve the desired number of sparse pages.
     * 
     * The type of element to store in the map for this key is <code>Integer</code>.
     * 
     * @see #setSparseRequestedPageCount(int)
     * @see #KEY_SPARSE_PAGE_INDEX
     * @see #getSparseRequestedPageCount()
     */
    public static final Object KEY_SPARSE_PAGE_COUNT = new Object();
    
    /*
     * definitions for the event fields used to communicate user actions
     */
    
    /** 
     * Use for both SET and GET, as a key to store and retrieve the user action to perform. 
     */
    public static final String KEY_EVENT = "KEY_EVENT";
    /** Value to ASSIGN (SET) to the KEY_EVENT KEY to tell the server to get a requested page */
    public static final String VALUE_EVENT_PAGE_REQUESTED = "VALUE_EVENT_PAGE_REQUESTED";
    
    /** 
     * Value to ASSIGN (SET) to the KEY_EVENT KEY to tell the server to retrieve the document 
     * from the document cache 
     */
    public static final String VALUE_EVENT_DOCUMENT_RETRIEVED_FROM_CACHE = "VALUE_EVENT_DOCUMENT_RETRIEVED_FROM_CACHE";
    
    /** 
     * Use in conjunction with the effected key's SET, as a key to store and retrieve the 
     * (integer) page number that is requested.
     */
    public static final String KEY_EVENT_PAGE_REQUESTED_NUMBER = "KEY_EVENT_PAGE_REQUESTED_NUMBER";
    
    /** Value to ASSIGN (SET) to the KEY_EVENT KEY to tell the server to save annotations */
    public static final String VALUE_EVENT_SAVE_ANNOTATION = "VALUE_EVENT_SAVE_ANNOTATION";
    /** Value to ASSIGN (SET) to the KEY_EVENT KEY to tell the server to save the document */
    public static final String VALUE_EVENT_SAVE_DOCUMENT = "VALUE_EVENT_SAVE_DOCUMENT";
    /** Value to ASSIGN (SET) to the KEY_EVENT KEY to tell the server to close the document */
    public static final String VALUE_EVENT_CLOSE_DOCUMENT = "VALUE_EVENT_CLOSE_DOCUMENT";
    /**
     * Use in conjunction with the effected key's SET, as a key to store and retrieve the 
     * base name used for a saved annotation layer.
     */
    public static final String KEY_EVENT_SAVE_ANNOTATION_LAYER_NAME_BASE = "KEY_EVENT_SAVE_ANNOTATION_LAYER_NAME_BASE";
    
    /** Value to ASSIGN (SET) to the KEY_EVENT KEY to tell the server to rotate a page */
    public static final String VALUE_EVENT_ROTATE_PAGE = "VALUE_EVENT_ROTATE_PAGE";
    /**
     * Use in conjunction with the effected key's SET, as a key to store and retrieve the 
     * (integer) page number that is requested to be rotated.
     */
    public static final String KEY_EVENT_ROTATE_PAGE = "KEY_EVENT_ROTATE_PAGE";
    /**
     * Use in conjunction with the effected key's SET, as a key to store and retrieve the 
     * degrees to rotate the requested page.
     */
    public static final String KEY_EVENT_ROTATE_DEGREES = "VALUE_EVENT_ROTATE_DEGREES";
    
    /** Value to ASSIGN (SET) to the KEY_EVENT KEY to tell the server to print a list of page numbers */
    public static final String VALUE_EVENT_PRINT = "VALUE_EVENT_PRINT";
    /**
     * Use in conjunction with the effected key's SET, as a key to store and retrieve the 
     * page numbers that will be printed.
     */
    public static final String KEY_EVENT_PRINT_PAGE_NUMBERS = "KEY_EVENT_PRINT_PAGE_NUMBERS";

    /** Value to ASSIGN (SET) to the KEY_EVENT KEY to tell the server to export a document */
    public static final String VALUE_EVENT_EXPORT = "VALUE_EVENT_EXPORT";
    /**
     * Use in conjunction with the effected key's SET, as a key to set the desired export format.
     */
    public static final String KEY_EVENT_EXPORT_FORMAT_NAME = "KEY_EVENT_EXPORT_FORMAT_NAME";


    /**
     * Create a ContentHandlerInput object.
     */
    public ContentHandlerInput()
    {
        // no setting other than defaults
    }
    
    /**
     * Create a ContentHandlerInput object.
     * @param documentId The document ID.
     * @param clientInstanceId The client instance ID.
     */
    public ContentHandlerInput(String documentId, String clientInstanceId)
    {
        // Passes a null request. setHttpServletRequest skips null, so no request entry is created
        // and getHttpServletRequest returns null.
        this(documentId,clientInstanceId,null);
    }
    
    /**
     * Create a ContentHandlerInput object.
     * @param documentId The document ID.
     * @param clientInstanceId The client instance ID.
     * @param httpServletRequest The HttpServletRequest.
     */
    public ContentHandlerInput(String documentId, String clientInstanceId, Object httpServletRequest)
    {
        // Each setter skips null, so a null argument leaves its key absent rather than mapped to
        // null, and containsKey reports false for it.
        this.setDocumentId(documentId);
        this.setClientInstanceId(clientInstanceId);
        this.setHttpServletRequest(httpServletRequest);
    }
    
    /**
     * Get the client instance ID.
     * @return The ID, or <code>null</code> if it has not yet been set.
     */
    public String getClientInstanceId()
    {
        // The cast throws ClassCastException if a non-String was put under this key directly
        // through the map.
        return (String)this.get(KEY_CLIENT_INSTANCE_ID);
    }
    
    /**
     * Get the ID of the document loaded by the Viewer.
     * @return The document ID, or <code>null</code> if it
     * has not yet been set.
     */
    public String getDocumentId()
    {
        return (String)this.get(KEY_DOCUMENT_ID);
    }
    
    /**
     * Get the ID of the annotation loaded by the Viewer.
     * @return The annotation ID, or <code>null</code> if it
     * has not yet been set.
     */
    public String getAnnotationId()
    {
        return (String)this.get(KEY_ANNOTATION_ID);
    }

    /**
     * Get the format of the document loaded by the Viewer.
     * @return The document format, or -1 if undefined
     */
    public int getDocumentFormat()
    {
        // An unset format gives -1, so a stored -1 cannot be told apart from no format. A
        // non-Integer put here directly fails the cast.
        Integer val =(Integer)this.get(KEY_DOCUMENT_FORMAT);
        return(val!=null?val.intValue():-1);
    }


    /**
     * Sets the display name of a document, which may be different than the documentId.
     * 
     * @param displayName
     *            The document display name to set
     */
    public void setDocumentDisplayName(String displayName)
    {
        // A null name is ignored and any earlier name stays. Only removing the key from the map
        // clears it.
        if (displayName != null)
        {
            this.put(KEY_DOCUMENT_DISPLAY_NAME, displayName);
        }
    }

    /**
     * Get the display name of the document loaded by the Viewer.
     * @return The document display name, or <code>null</code> if it
     * has not yet been set.
     */
    public String getDocumentDisplayName()
    {
        return (String)this.get(KEY_DOCUMENT_DISPLAY_NAME);
    }
    
    /**
     * Get the value of the flag that indicated whether annotations
     * should be merged with the document.
     * @return <code>true</code> iff annotations should be merged
     * with the document.  Default is 
     * <code>false</code> if value not yet set.
     */
    public boolean mergeAnnotations()
    {
        // An absent key reads as false, the same as an explicit Boolean.FALSE.
        Boolean value = (Boolean)this.get(KEY_MERGE_ANNOTATIONS);
        return (value != null ?
                value.booleanValue() :
                false);
    }
    
    /**
     * Get the raw bytes of the document.
     * @return The document bytes, or <code>null</code> if it
     * has not yet been set.
     */
    public byte[] getDocumentContent()
    {
        // Returns the stored array itself, so changes to its bytes are seen by every later reader
        // of this map.
        return (byte[])this.get(KEY_DOCUMENT_CONTENT);
    }
    
    /**
     * Get the File containing the document.
     * 
     * @return The document file, or <code>null</code> if it
     * has not yet been set.
     */
    public File getDocumentFile()
    {
        // Reads the deprecated KEY_DOCUMENT_FILE entry, which is filled only by setDocumentFile or
        // a direct put.
        return (File)this.get(ContentHandlerInput.KEY_DOCUMENT_FILE);
    }
    
    /**
     * Get the annotation data.
     * @return The annotation data, or <code>null</code> if it
     * has not yet been set.
     */
    public byte[] getAnnotationContent()
    {
        return (byte[])this.get(KEY_ANNOTATION_CONTENT);
    }
    
    /**
     * Get the bookmark data.
     * @return The bookmark data, or <code>null</code> if it
     * has not yet been set.
     */
    public byte[] getBookmarkContent()
    {
        return (byte[])this.get(KEY_BOOKMARK_CONTENT);
    }

    /**
     * Get the watermark data.
     * @return The watermark data, or <code>null</code> if it
     * has not yet been set.
     */
    public byte[] getWatermarkContent()
    {
        return (byte[])this.get(KEY_WATERMARK_CONTENT);
    }

    /**
     * Get the notes data.
     * @return The notes data, or <code>null</code> if it
     * has not yet been set.
     */
    public byte[] getNotesContent()
    {
        return (byte[])this.get(KEY_NOTES_CONTENT);
    }
    
    /**
     * Set the client instance ID.
     * @param clientInstanceId The client instance ID.  If <code>null</code>, no
     * client instance ID will be set.
     */
    public void setClientInstanceId(String clientInstanceId)
    {
        if (clientInstanceId != null)
        {
            this.put(KEY_CLIENT_INSTANCE_ID, clientInstanceId);
        }
    }
    
    /**
     * Set the client XML preferences.
     * <br>
     * It is OK for this method to be called more than once.  A later call replaces
     * data stored with the earlier call.
     * 
     * @deprecated
     *
     * @param clientPreferencesXML
     *         An XML document containing client preferences.
     */
    @Deprecated
    public void setClientPreferencesXML(String clientPreferencesXML)
    {
        // Unlike most setters here, null is stored as a mapping, so it overwrites an earlier
        // value.
        this.put(KEY_CLIENT_PREFERENCES_XML, clientPreferencesXML);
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
        return (String)this.get(KEY_CLIENT_PREFERENCES_XML);
    }

    /**
     * Set the document ID.
     * @param documentId
     *         The document ID.  If <code>null</code>, nothing is stored.
     */
    public void setDocumentId(String documentId)
    {
        if (documentId != null)
        {
            this.put(KEY_DOCUMENT_ID, documentId);
        }
    }
    
    /**
     * Set the annotation ID.
     * @param annotationId
     *         The annotation ID.  May be <code>null</code>.
     */
    public void setAnnotationId(String annotationId)
    {
        // Null is stored, not skipped. Passing null replaces an earlier ID and leaves the key
        // present.
        this.put(KEY_ANNOTATION_ID, annotationId);
    }
    
    /**
     * Set the HttpServletRequest.
     * @param httpServletRequest
     *         The HttpServletRequest.  If <code>null</code>, nothing is stored.
     */
    public void setHttpServletRequest(Object httpServletRequest)
    {
        if (httpServletRequest != null)
        {
            this.put(KEY_HTTP_SERVLET_REQUEST, httpServletRequest);
        }
    }
    
    /**
     * Set the flag that indicates whether annotations
     * should be merged with the document.
     * @param mergeAnnotations
     *         <code>true</code> iff annotations should be merged
     *         with the document
     */
    public void setMergeAnnotations(boolean mergeAnnotations)
    {
        // Stored as a Boolean so mergeAnnotations can cast it back. After any call the key is
        // present and the false default no longer applies.
        this.put(KEY_MERGE_ANNOTATIONS, Boolean.valueOf(mergeAnnotations));
    }
    
    /**
     * Set the document content.
     * @param documentContent
     *         The document data.  If <code>null</code>, nothing is stored.
     */
    public void setDocumentContent(byte[] documentContent)
    {
        if (documentContent != null)
        {
            this.put(KEY_DOCUMENT_CONTENT, documentContent);
        }
    }
    
    /**
     * Set the document page count.  
     * @param pageCount
     *         The number of pages in the open document.
     */
    public void setDocumentPageCount(int pageCount)
    {
        // The int is autoboxed to Integer, the type getDocumentPageCount casts to. There is no
        // range check, so a negative count is stored as given.
        this.put(KEY_PAGE_COUNT, pageCount);
    }
    
    /**
     * Get the document page count.  
     * @return The number of pages in the open document, or -1 if it has not yet been set.
     */
    public int getDocumentPageCount()
    {
        // Returns -1 when unset, so a stored -1 reads the same as no value.
        Integer value = ((Integer)this.get(KEY_PAGE_COUNT));
        return (value == null ? -1 : value.intValue());
    }
    
    /** 
     * Set the Format. 
     * @param fmt
     *          The format of the document.
     */
    public void setDocumentFormat(int fmt)
    {
        // Autoboxed to Integer for getDocumentFormat. The value is not checked against any list of
        // formats here.
        this.put(KEY_DOCUMENT_FORMAT, fmt);
    }


    /**
     * Set the document content using the specified file.
     * <br>
     * It is OK for this method to be called more than once.  A later call replaces
     * data stored with the earlier call.
     * 
     * @param documentFile
     *         The file containing the document.  If <code>null</code>, nothing is stored.
     */
    public void setDocumentFile(File documentFile)
    {
        if (documentFile != null)
        {
            // A later non-null file replaces the earlier one, while null keeps it.
            this.put(ContentHandlerInput.KEY_DOCUMENT_FILE, documentFile);
        }
    }
    
    /**
     * Set the annotation data.
     * 
     * @see #setDocumentContent(byte[])
     * @see #KEY_ANNOTATION_CONTENT
     * @param annContent
     *         The annotation data.  If <code>null</code>, nothing is stored.
     */
    public void setAnnotationContent(byte[] annContent)
    {
        if (annContent != null)
        {
            this.put(KEY_ANNOTATION_CONTENT, annContent);
        }
    }
    
    /**
     * Set the bookmark data.
     * 
     * @param bookmarkContent
     *         The bookmark data.  If <code>null</code>, nothing is stored.
     */
    public void setBookmarkContent(byte[] bookmarkContent)
    {
        if (bookmarkContent != null)
        {
            this.put(KEY_BOOKMARK_CONTENT, bookmarkContent);
        }
    }
    
    /**
     * Set the watermark data.
     * 
     * @param watermarkContent
     *          The watermark data.  If <code>null</code>, nothing is stored.
     *
     */
    public void setWatermarkContent(byte[] watermarkContent)
    {
        if (watermarkContent!=null)
        {
            this.put(KEY_WATERMARK_CONTENT, watermarkContent);
        }
    }

  
    /**
     * Set the notes data.
     * 
     * @param notesContent
     *          The notes data.  If <code>null</code>, nothing is stored.
     */
    public void setNotesContent(byte[] notesContent)
    {
        if (notesContent!=null)
        {
            this.put(KEY_NOTES_CONTENT, notesContent);
        }
    }

    /**
     * Set the <code>AnnotationLayer</code> array.
     * 
     * @param annLayers
     *          Annotation layers.  If <code>null</code>, nothing is stored.
     */
    public void setAnnotationLayers(AnnotationLayer[] annLayers)
    {
        if (annLayers != null)
        {
            // The array is stored by reference, so changes made to it after this call are seen by
            // readers.
            this.put(KEY_ANNOTATION_LAYERS, annLayers);
        }
    }
    
        /**
     * Get <code>AnnotationLayer</code> array
     * @return annotation layer information or null if it has not yet been set
     */
    public AnnotationLayer[] getAnnotationLayers()
    {
        return ((AnnotationLayer[])(this.get(ContentHandlerInput.KEY_ANNOTATION_LAYERS)));
    }

    /**
     * Set the annotation properties for the current client.
     * 
     * @param props
     *          The Hashtable containing the annotation properties.  May be <code>null</code>.
     */
    public void setAnnotationProperties(Hashtable props)
    {
            // Null is stored explicitly and replaces earlier properties, after which
            // getAnnotationProperties returns null.
            this.put(KEY_ANNOTATION_PROPERTIES, props);
    }
    
    /**
     * Get the annotation properties for the current client.
     * 
     * @return
     *          The Hashtable containing the annotation properties, or <code>null</code>
     *          if they have not yet been set.
     */
    public Hashtable getAnnotationProperties()
    {
            return((Hashtable)this.get(KEY_ANNOTATION_PROPERTIES));
     }

    /**
     * Set the requested sparse page index.
     * 
     * @see #getSparseRequestedPageIndex()
     * @see #setSparseRequestedPageCount(int)
     * @see #KEY_SPARSE_PAGE_INDEX
     * 
     * @param index
     *         The index of the first sparse page being requested.
     */
    public void setSparseRequestedPageIndex(Integer index)
    {
         // A null index is stored as is. getSparseRequestedPageIndex then returns null, while
         // getSparseRequestedPageNumber returns 0.
         this.put(KEY_SPARSE_PAGE_INDEX,index);
    }
    
    /**
     * Get the requested sparse page index. 
     * 
     * @see #setSparseRequestedPageIndex(Integer)
     * @see #getSparseRequestedPageCount()
     * @see #KEY_SPARSE_PAGE_INDEX
     * 
     * @return The index of the first sparse page being requested, or <code>null</code>
     *         if it has not yet been set.
     */
    public Integer getSparseRequestedPageIndex()
    {
        return (Integer)this.get(KEY_SPARSE_PAGE_INDEX);
    }
    
    /**
     * Set the requested sparse page number
     * 
     * @see #setSparseRequestedPageIndex(Integer)
     * 
     * @deprecated
     * @param pageNum
     *         The page number of the sparse rendering.
     */
    @Deprecated
    public void setSparseRequestedPageNumber(int pageNum)
    {
        // Shares KEY_SPARSE_PAGE_INDEX with setSparseRequestedPageIndex, so the page number is
        // stored unchanged as the index, with no offset. Each of the two setters overwrites the
        // other.
        this.put(KEY_SPARSE_PAGE_INDEX, Integer.valueOf(pageNum));
    }
    
    /**
     * Get the requested sparse page number
     * 
     * @see #setSparseRequestedPageIndex(Integer)
     * @deprecated
     * @return
     *         The page number of the sparse rendering, or 0 if it has not yet been set.
     */
    @Deprecated
    public int getSparseRequestedPageNumber()
    {
        // Reads the same key as getSparseRequestedPageIndex. Absent or null gives 0, so 0 cannot
        // tell an unset value from a request for index 0.
        Object pageNumStr = this.get(KEY_SPARSE_PAGE_INDEX);
        return (pageNumStr != null ?
                ((Integer)pageNumStr).intValue() :
                0);
    }
    
    /**
     * Set the requested sparse page count
     * 
     * @see #setSparseRequestedPageIndex(Integer)
     * 
     * @param pageCount
     *         The number of pages wanted in the sparse document.
     */
    public void setSparseRequestedPageCount(int pageCount)
    {
        // Always stores an Integer, so the key is present after any call, even one with 0.
        this.put(KEY_SPARSE_PAGE_COUNT, Integer.valueOf(pageCount));
    }
    
    /**
     * Get the requested sparse page count
     * 
     * @see #setSparseRequestedPageIndex(Integer)
     * 
     * @return
     *         The number of pages wanted in the sparse document, or 0 if it has
     *         not yet been set.
     */
    public int getSparseRequestedPageCount()
    {
        // An absent count gives 0, the same as an explicit count of 0.
        Object pageCountStr = this.get(KEY_SPARSE_PAGE_COUNT);
        return (pageCountStr != null ?
                ((Integer)pageCountStr).intValue() :
                0);
    }
    

    /**
     * Set the stamp status.
     * 
     * @deprecated
     * 
     * @param status The stamp status
     */
    @Deprecated
    public void setStampStatus(String status)
    {
        // Null is stored as a mapping, not skipped.
        this.put(KEY_STAMP_STATUS, status);
    }
    
    /**
     * Get the stamp status.
     * 
     * @deprecated
     * 
     * @return status The stamp status
     */
    @Deprecated
    public String getStampStatus()
    {
        return((String) this.get(KEY_STAMP_STATUS));
    }
    
    
    /**
     * Get the HttpServletRequest.
     * 
     * @return httpServletRequest
     *         The HttpServletRequest, or <code>null</code> if it has not yet been set.
     */
    public HttpServletRequest getHttpServletRequest()
    {
        // The setter accepts any Object, but this cast requires an HttpServletRequest. Any other
        // type stored under the key throws ClassCastException here.
        return((HttpServletRequest) this.get(KEY_HTTP_SERVLET_REQUEST));
    }

}

/* end of file */
