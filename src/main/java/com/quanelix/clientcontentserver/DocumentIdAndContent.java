/*
 * Holds one document's ordered content sources and maps page numbers onto them. When not sparse,
 * computePageRanges gives each source a contiguous range of page numbers through setSize. The
 * lookups then treat a source's getWidth() and getHeight() as the first and last page of that
 * range. When sparse, each slot is one page and may stay null until filled. setContents must run
 * before any page or count method, and loadSnowDocs replaces sources in place with SnowDocSource
 * objects, scaling large documents down.
 */
package com.quanelix.clientcontentserver;

import Snow.ErrorCodes;

import com.quanelix.cache.annotation.MediaType;
import com.quanelix.contentadapter.DocumentSource;
import com.quanelix.contentadapter.PageSize;
import com.quanelix.contentadapter.SnowDocSource;
import com.quanelix.common.transport.ExternalReference;
import com.quanelix.common.utils.RasterMaster;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.rastermaster.SnowDoc;
import com.quanelix.rastermaster.SnowDocFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class DocumentIdAndContent implements Serializable {

    private static Logger logger = SnowLoggerFactory.getLogger(DocumentIdAndContent.class);

 	private static final long serialVersionUID = -5545702649246232240L;


	private ArrayList <DocumentSource> contents;
	/**
	 * Null until setExternalReferences runs; the count and lookup methods treat null as empty.
	 */
	private ArrayList externalReferences;
    private String documentId;
    private String displayName;
    private boolean sparse = false;
    private MediaType mediaType = MediaType.Document;
    private HashMap metadata;
    /**
     * Set false by loadSnowDocsFromList when no source yields a SnowDoc; while false, later load
     * calls return at once.
     */
    public boolean loaded = true;

    public DocumentIdAndContent(String documentId, String displayName, boolean sparse, MediaType mediaType) throws VirtualViewerAPIException {
        this.documentId = documentId;
        this.displayName = displayName;
        this.sparse = sparse;
        this.mediaType = mediaType;
    }

    /**
     * Keeps the given list itself as contents but copies metadata into a new map. Ranges are
     * computed only for Document media.
     */
    protected void setContents(ArrayList sources, ConversionOptions opts, Map metadata)  throws VirtualViewerAPIException {
        this.contents = sources;
        this.metadata = metadata != null ? new HashMap(metadata) : null;
        if (mediaType == MediaType.Document) {
        	computePageRanges(opts);
        }
    }

	/**
	 * @return the page number within the content item
	 */
	
	public int getPageOffset(int pageNumber) 
	{
		if (sparse) return 0; //in sparse mode, all elements contain exactly one page.
		// Finds the source whose range holds the page and subtracts its first page. With ranges
		// 0-2, 3-3 and 4-8, page 5 gives 1 from the third source. Returns -1 when no range
		// matches.
		for (int container = 0; container < contents.size(); container++)
		{
			DocumentSource doc = (DocumentSource) contents.get(container);
			if (doc.getWidth() <= pageNumber && doc.getHeight() >= pageNumber)
			{	
				return (pageNumber - doc.getWidth());
			}
		}
		return -1;
	}

    /**
     * @return the content index
     */
 
    public int getContentIndex(int pageNumber)
    {
        if (sparse) return pageNumber; // in sparse mode, each page has its own content element, so content index is same as page number
        // Same search as getPageOffset but returns the source's position, so page 5 in that
        // example gives 2.
        for (int container = 0; container < contents.size(); container++) {
            DocumentSource doc = (DocumentSource) contents.get(container);
            if (doc.getWidth() <= pageNumber && doc.getHeight() >= pageNumber) {
                return container;
            }
        }

        return -1;
    }

    
    /**
     * Overwrites contents from offset onward, so contents must already hold at least offset +
     * list.size() slots. Each item is tried as a SnowDoc first, then stored as raw bytes or a
     * stream, and items of other types leave their slot unchanged. Leading nulls are skipped, and
     * the first null after a stored item ends the loop.
     */
    protected void setContentsFromList (List list, int offset, ConversionOptions opts) throws VirtualViewerAPIException {
    	if (list == null) {
    		return;
    	}
    	boolean found = false;
        for (int i = 0; i < list.size(); i++) {
	    	Object obj = list.get(i);

    		//the data may be loadable as a SnowDoc,
            //in which case, convert it to a snowdoc.

            SnowDocSource docSrc = toSnowDocSource(obj, opts);
            if (docSrc != null) {
                contents.set(i + offset, docSrc);
                found = true;
            }
    		else if (obj instanceof byte[]) {
    			byte[] bytes = (byte[]) obj;
                contents.set(i + offset, new ByteArrayContent(bytes));
    			found = true;
    		}
    		else if (obj instanceof InputStream) {
    			InputStream inputStream = (InputStream) obj;
    	        contents.set(i + offset, new StreamContent(inputStream));
    			found = true;
    		}
    		else if (obj == null && found == true) {
    			break;
    		}
    	}

    }

    /**
     * Only byte arrays and DataInputStreams are tried. Other types, a format that cannot become a
     * SnowDoc and any exception all give null, so the caller falls back to raw content.
     */
    protected SnowDocSource toSnowDocSource(Object obj, ConversionOptions opts) {
        SnowDoc snowDoc = null;

        if (obj == null) {
            return null;
        }

        try {
            if (obj instanceof byte[]) {
                byte bytes[] = (byte[]) obj;
                snowDoc = loadSnowDocFromStream(new DataInputStream(new ByteArrayInputStream(bytes)), opts);
            } else if (obj instanceof DataInputStream) {
                snowDoc = loadSnowDocFromStream((DataInputStream) obj, opts);
            }
            if (snowDoc == null) {
                return null;
            } else {
                return new SnowDocSource(snowDoc);
            }
        } catch (Exception e) {
            logger.error("Error creating SnowDoc for a document that should be SnowDocable");
            return null;
        }
    }


    public int getContentCount ()
    {
        return this.contents.size();
    }

    
    /**
     * A page outside every range maps to index -1, which the IndexOutOfBoundsException catch in
     * getDataInputStream turns into null.
     */
    public DataInputStream getDataInputStreamForPage(int pageNo) throws VirtualViewerAPIException {
    	return getDataInputStream(getContentIndex(pageNo));
    }

   
    public SnowDoc getSnowDocForPage(int pageNo) throws VirtualViewerAPIException {
    	return getSnowDoc(getContentIndex(pageNo));
    }

   
    /**
     * getFile has no IndexOutOfBoundsException catch, so a page outside every range throws here
     * instead of returning null.
     */
    public File getFileForPage(int pageNo) {
    	return getFile(getContentIndex(pageNo));
    }

    public void loadSnowDocs (ConversionOptions opts)
    {
    	loadSnowDocsFromList (contents, opts);
    }
 
    public SnowDoc loadSnowDoc (DocumentSource src, ConversionOptions opts)
    {
        // An open stream is preferred; the file is opened only when there is no stream, and
        // closed again when it gives no SnowDoc. Returns null when the file cannot be found.
        DataInputStream dis =  src.openStream();
        File file = src.getFile();
        boolean fileOpened = false;
        try {
            if (dis == null && file != null) {
                dis = new DataInputStream(new FileInputStream(file));
                fileOpened = true;
            }
        } catch (FileNotFoundException e) {
            logger.error("An error occurred while initializing the document {}: file data was not found", this.documentId);
            return null;
        }
        SnowDoc sdoc = loadSnowDocFromStream(dis, opts);
        if (sdoc == null && fileOpened) {
            try {
                dis.close();
            } catch (IOException e) {
                logger.error("An error occurred while closing the file of document {}", this.documentId);
            }
        }
        return sdoc;
    }

    public SnowDoc loadSnowDocFromStream (DataInputStream dis, ConversionOptions opts) {

        if (dis == null) {
            logger.error("An error occurred while initializing the document {}: data was null", this.documentId);
            return null;
        }
        SnowDoc sdoc = null;

        RasterMaster rasterMaster = new RasterMaster();
        // The file type is detected from the stream first; -1 or a type that cannot become a
        // SnowDoc ends here with null.
        int inputFormat = rasterMaster.IMGLOW_get_filetype(dis);

        if (rasterMaster.isFormatSnowDocable(inputFormat) == false || inputFormat == -1) {
            return null;
        }

        // Determine the appropriate parameters based on file type and option set
        int dpi = opts.getDpiForFormat(inputFormat);
        int bitdepth = opts.getBitDepthForFormat(inputFormat);
        // An option width or height below 1 truncates to 0 here, which skips both the format 95
        // scaling and the size-based factory call.
        int width = (int) opts.getWidthForFormat(inputFormat); // possible type truncation
        int height = (int) opts.getHeightForFormat(inputFormat);
        // For format 95, the width and height from the options are multiplied by dpi, or by 300
        // when dpi is 0, before the cast, so 8.5 becomes 2550 at 300 DPI.
        if (inputFormat == 95 && width != 0)
        {
            if (dpi != 0) {
                width = (int) (opts.getWidthForFormat(inputFormat) * dpi);
            } else {
                width = (int) (opts.getWidthForFormat(inputFormat) * 300);
            }
        }
        if (inputFormat == 95 && height != 0)
        {
            if (dpi != 0) {
                height = (int) (opts.getHeightForFormat(inputFormat) * dpi);
            } else {
                height = (int) (opts.getHeightForFormat(inputFormat) * 300);
            }
        }

        try {
            // The factory call is chosen by what the options supply: both dimensions first, then
            // dpi with bit depth, otherwise the stream alone.
            if (width != 0 && height != 0) {
                sdoc = SnowDocFactory.createSnowDoc(dis, dpi, bitdepth, width, height);
            } else if (dpi != 0 && bitdepth != 0) {
                sdoc = SnowDocFactory.createSnowDoc(dis, dpi, bitdepth);
            } else {
                sdoc = SnowDocFactory.createSnowDoc(dis);
            }
        } catch (Exception e) {
            logger.error("An error occurred while initializing the document {}: SnowDoc experienced an error", this.documentId);
        }

        if (sdoc == null) {
            return null;
        }
        //potentially scale down large documents

        boolean vectorDoc = opts.appliesPixelLimit(sdoc.fileType);
        double docSize = 0d;
        SnowDoc newSdoc;

        if (vectorDoc) {
            logger.trace("Image dimensions: {} x {} ", sdoc.pageWidth(), sdoc.pageHeight());
            docSize = sdoc.pageWidth() * sdoc.pageHeight();
            if (docSize > VirtualViewerRetrievalProcessor.maxPixels && sdoc.bitDepth() > 1) {
                logger.trace("scaling necessary");
                // The resolution is divided by the pixel-to-limit ratio rounded up. With
                // 50,000,000 pixels against a 20,000,000 limit the factor is 3, so 300 DPI becomes
                // 100. If rebuilding fails, the unscaled SnowDoc is kept.
                double factor = Math.ceil(docSize / VirtualViewerRetrievalProcessor.maxPixels);
                double newRes = sdoc.resolution() / factor;

                //create a new snowdoc instance at the corrected resolution.
                try {
                    newSdoc = SnowDocFactory.createSnowDoc(dis, (int) Math.floor(newRes), sdoc.bitDepth());
                } catch (Exception e) {
                    logger.error("An error occurred while creating a scaled version of document {}; reverting to unscaled version.", this.documentId);
                    newSdoc = sdoc;
                }

                sdoc = newSdoc;
            }

        }

        return sdoc;

    }


    /**
     * Each non-null source without a SnowDoc is replaced in its slot by a SnowDocSource when
     * loading succeeds. loaded ends true only if at least one source has a SnowDoc, so a pass that
     * loads none turns later calls into no-ops.
     */
    public void loadSnowDocsFromList(ArrayList<DocumentSource> sourceList, ConversionOptions opts) {
    	
    	boolean sourceFound = false;
    	if (!loaded) {
    		return;
    	}
        for (int i = 0; i < sourceList.size(); i++)
        {
            DocumentSource ds = sourceList.get(i);
            if ( ds == null) {
                continue;
            }
            if (ds.getSnowDoc() != null) {
                sourceFound = true; //already exists
            }
            else
            {
                SnowDoc doc = loadSnowDoc (ds, opts);
                if (doc != null)
                {
                    sourceList.set(i, new SnowDocSource(doc));
                    sourceFound = true;
                }
            }
        }
        loaded = sourceFound;
    }
    
    

    
    
	/**
	 * In sparse mode null slots are counted too. Otherwise the count is the last range end plus
	 * one, so ranges 0-2, 3-3 and 4-8 give 9, and empty contents throws IndexOutOfBoundsException.
	 */
	public int getPageCount() 
	{
		if (mediaType == MediaType.Video) {
			return 0;
		}
		if (sparse) {
			return contents.size();
		}
		else {
			return ((DocumentSource) contents.get(contents.size() - 1)).getHeight() + 1;
		}
		
	}
	
	
	
    /**
     * Ranges are assigned in content order, each starting one after the previous end, so sources
     * of 3, 1 and 5 pages get 0-2, 3-3 and 4-8. A 0-page source gets an end below its start, so no
     * lookup matches it, and the next range starts at that same page.
     */
    protected void computePageRanges(ConversionOptions opts)  throws VirtualViewerAPIException {
    	if (sparse == true) {
    		return;
    	}
    	int pageRangeStart = -1;
    	for (int i = 0; i < contents.size(); i++)
    	{
    		DocumentSource doc = (DocumentSource) contents.get(i);
    		int pages = -38;
            // A loaded SnowDoc gives the count directly; otherwise RasterMaster counts from the
            // stream, or from the file path when there is no stream.
            if (doc.getSnowDoc() != null) {
                pages = doc.getSnowDoc().getNumberOfPages();
            } else {
                //we haven't loaded the document. use IMGLOW_get_pages to calculate the number of pages.
                RasterMaster rasterMaster = new RasterMaster();
                DataInputStream dis = doc.openStream();
                File file = doc.getFile();
                int fileType = -38;
                if (dis != null) {
                    fileType =  rasterMaster.IMGLOW_get_filetype(dis);
                } else if (file != null) {
                    fileType =  rasterMaster.IMGLOW_get_filetype(file.getAbsolutePath());
                }
                //set input file parameters before calling IMGLOW_get_pages
                if (opts != null) {
                    int dpi = opts.getDpiForFormat(fileType);
                    double height = opts.getHeightForFormat(fileType);
                    double width = opts.getWidthForFormat(fileType);
                    if (Double.compare(height, 0) == 0 || Double.compare(width, 0) == 0) {
                        rasterMaster.IMGLOW_set_document_input(dpi, 1, fileType);
                    } else {
                        rasterMaster.IMGLOW_set_document_input(dpi, 1, fileType, width, height);
                    }
                }
                if (dis != null) {
                    pages = rasterMaster.IMGLOW_get_pages(dis);
                } else if (file != null) {
                    pages = rasterMaster.IMGLOW_get_pages(file.getAbsolutePath());
                }

            }

    		// A negative count becomes an exception with its ErrorCodes message; this includes the
    		// initial value left when a source has neither stream nor file. One unreadable source
    		// therefore fails the whole computation.
    		if (pages < 0) {
    			String msg = ErrorCodes.getErrorMessage(pages);
    			throw new VirtualViewerAPIException(msg);
    		}
    		pageRangeStart = pageRangeStart+1;
    		int pageRangeEnd = pageRangeStart + pages - 1;
			doc.setSize(new PageSize(pageRangeStart, pageRangeEnd));

    		pageRangeStart = pageRangeEnd;
    	}
    }
    
    /**
     * In sparse mode pageIdx must be inside contents, or get throws IndexOutOfBoundsException.
     */
    public boolean hasContent(int pageIdx)
    {
    	if (sparse == false) {
			// Each content entry contains multiple pages. Just return true.
			return true;
		}
    	if (contents != null) {
    		if (contents.get(pageIdx) != null) {
    			return true;
    		}
    	}
    	return false;
    }

	/**
	 * An empty sparse list counts as complete; a null contents does not.
	 */
	public boolean isComplete()
	{
		if (sparse == false) {
			// Each content entry contains multiple pages. Just return true.
			return true;
		}
		boolean result = true;
		if (contents != null) {
			for (int i = 0 ; i < contents.size() ; i++) {
				if (contents.get(i) == null) {
					result = false;
					break;
				}
			}
		}
		
		return (contents != null && result);
	}
	
	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public File getFile(int contentIndex) {
        DocumentSource doc = (DocumentSource) contents.get(contentIndex);
		if (doc == null) {
			return null;
		}
		return doc.getFile();
	}
	
	/**
	 * An index outside contents, such as -1 from getContentIndex, is logged and gives null rather
	 * than throwing.
	 */
	public SnowDoc getSnowDoc(int contentIndex) throws VirtualViewerAPIException {
		try {
            DocumentSource doc = (DocumentSource) contents.get(contentIndex);
            if (doc == null) {
                return null;
            }
            return doc.getSnowDoc();
        }
        catch (IndexOutOfBoundsException ex) {
            logger.error("Invalid content element index for getSnowDoc", ex);
            return null;
        }
	}
	
	public DataInputStream getDataInputStream(int contentIndex) throws VirtualViewerAPIException 
	{
		try {
        	DocumentSource doc = (DocumentSource) contents.get(contentIndex);
            if (doc == null) {
                return null;
            }
            return doc.openStream();
            
        }
        catch (IndexOutOfBoundsException ex) {
            logger.error("Invalid content element index for getDataInputStream", ex);
            return null;
        }

	}


    /**
     * An empty slot gives an empty array rather than null; an index outside contents still throws.
     */
    public byte[] getContentBytes(int contentIndex)
    {
    	DocumentSource doc = (DocumentSource) contents.get(contentIndex);
    	if (doc == null) {
    		return new byte[0];
    	}
        return doc.readBytes();

    }

	public long getSizeInCache() {
		long size = 0;
		for (int i = 0; i < contents.size(); i++) {
    		DocumentSource doc = (DocumentSource) contents.get(i);
    		if (doc != null) {
    			size += doc.getSizeInCache();
    		}
    	}

		for (int i = 0; i < this.getExternalReferenceCount(); i++) {
			ExternalReference externalRef = this.getExternalReference(i);
			if (externalRef != null) {
				size += externalRef.getSizeInCache();
			}
		}

		return size;
	}

    public Map getMetadata() {
        return metadata;
    }

	public MediaType getMediaType() {
		return mediaType;
	}
	
	public boolean isSparse() {
		return sparse;
	}

	public void setSparse(boolean sparse) {
		this.sparse = sparse;
	}

	public int getExternalReferenceCount() {
		if (externalReferences == null) {
			return 0;
		}
		else {
			return externalReferences.size();
		}
	}

	/**
	 * Indexes at or past the count give null, but a negative index reaches the list and throws.
	 */
	public ExternalReference getExternalReference(int itemIdx) {
		int count = getExternalReferenceCount();
		if (count == 0 || itemIdx >= count) {
			return null;
		}
		else {
			return (ExternalReference) externalReferences.get(itemIdx);
		}
	}

	protected void setExternalReferences(ArrayList externalReferences) {
		this.externalReferences = externalReferences;
	}

    
}
