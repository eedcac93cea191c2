package com.quanelix.cache.annotation;

import com.quanelix.clientcontentserver.ConversionOptions;
import com.quanelix.clientcontentserver.ContentCache;
import com.quanelix.clientcontentserver.DocumentIdAndContent;
import com.quanelix.common.utils.RasterMaster;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.contenthandler.VirtualViewerAPIException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.slf4j.Logger;

/**
 * Handles OCR initialization and processing for a given document. 
 * 
 *
 */
public class OcrHelper
{
	/**
	 * Wraps a RasterMaster for OCR and caches results by document ID, client instance and request.
	 */
	private RasterMaster raster;
	private ContentCache<byte[]> cache;
	private Logger LOG = SnowLoggerFactory.getLogger(OcrHelper.class);
	
	private boolean ocrEnabled;
	
	/**
	 * Creates an OcrHelper.
	 * 
	 * @param co the ConversionOptions object used to describe the conversion
	 */
	public OcrHelper(ConversionOptions co)
	{
		this(new RasterMaster(), co);
	}
	
	/**
	 * Creates an OcrHelper.
	 * 
	 * @param raster the RasterMaster used to perform the OCR
	 * @param co the ConversionOptions object used to describe the conversion
	 */
	public OcrHelper(RasterMaster raster, ConversionOptions co)
	{
		this.raster = raster;
		cache = co.getDataCache();
	    // OCR is on only when it is enabled and the library reports OCR available. Paths and
	    // language are set only in that case.
	    ocrEnabled = co.isOcrEnabled() && raster.IMGLOW_ocr_is_available();
	    if(ocrEnabled)
	    {
	    	raster.IMGLOW_ocr_set_dll_path(co.getOcrDllPath());
	    	raster.IMGLOW_ocr_set_engine_path(co.getOcrEnginePath());
	    	raster.IMGLOW_ocr_set_lan(co.getOcrLanguage());
	    }
	}
	
	/**
	 * Determines whether OCR is enabled for this OcrHelper.
	 * 
	 * @return true if OCR is enabled
	 */
	public boolean isOcrEnabled()
	{
		return ocrEnabled;
	}
	
	/**
	 * Determines if there is any cached OCR data.
	 * 
	 * @param documentId the ID of the document
	 * @param clientInstanceId the client instance the document is read for
	 * @param context the request, handed on to the content handler
	 * 
	 * @return true if there is cached OCR data; false otherwise
	 */
	public boolean hasCachedOcr(String documentId, String clientInstanceId, Object context)
	{
		// The same three values always build the same key, whether reading or writing.
		String cacheKey = cache.buildCacheKey(documentId, clientInstanceId, context);
		return cache.containsKey(cacheKey);
	}
	
	/**
	 * Gets data from cache for the given document with OCR performed.  
	 * WARNING: Call hasCachedOcr() before calling this.
	 * 
  	 * @param documentId the ID of the document
	 * @param clientInstanceId the client instance the document is read for
	 * @param context the request, handed on to the content handler
	 * 
	 * @return the cached data, or null if no data is cached
	 * 
	 * @throws VirtualViewerAPIException
	 */
	public byte[] getCachedOcr(String documentId, String clientInstanceId, Object context)
			throws VirtualViewerAPIException
	{
		String cacheKey = cache.buildCacheKey(documentId, clientInstanceId, context);
		
	    byte[] content = cache.get(cacheKey);
		// Returns null on a miss. The info message is logged only when OCR is enabled.
		if (content == null && ocrEnabled)
		{
	        LOG.info("Cannot retrieve document from OCR cache: {}", documentId);
	    }
		else
		{
	        LOG.trace("Retrieving OCRed document from cache: {}", documentId);
	    }
		
		return content;
	}
	
	/**
	 * Builds and caches data for the given document with OCR performed.  
	 * The cache is only consulted for documents that are neither sparse nor
	 * made of multiple elements.
	 * 
	 * @param ci the DocumentIdAndContent object for the document to operate on
	 * @param clientInstanceId the client instance the document is read for
	 * @param context the request, handed on to the content handler
	 * @param content the content bytes to perform OCR on
	 * 
	 * @return the bytes of the OCRed document, or null if none is cached and
	 * OCR is not enabled on this server
	 * 
	 * @throws VirtualViewerAPIException
     */
	public byte[] performOcr(DocumentIdAndContent ci, String clientInstanceId, Object context, byte[] content)
			throws VirtualViewerAPIException
	{
		String documentId = ci.getDocumentId();
		String cacheKey = cache.buildCacheKey(documentId, clientInstanceId, context);
		
		byte[] processedContent = null;
        
        // The cache is read only for non-sparse, single-content documents. Others are re-processed
        // on every call while OCR is enabled.
        if (!ci.isSparse() && ci.getContentCount() == 1)
        {
        	processedContent = cache.get(cacheKey);
        }

        if (processedContent == null && ocrEnabled)
		{
	        LOG.info("Performing OCR on document: {}", documentId);
	        
	        processedContent = raster.IMGLOW_ocr_bitmap(content);
            // The result is stored even for sparse or multi-content documents. hasCachedOcr and
            // getCachedOcr will see it, although performOcr does not read it back for them.
            cache.put(cacheKey, processedContent);
    	}
		else
		{
	        LOG.info("Retrieving OCRed document from cache: {}", documentId);
	    }
		
		// Null when nothing is cached for this document and OCR is disabled.
		return processedContent;
	}
	
	/**
	 * Gets a DataInputStream over cached data with OCR performed.
	 * WARNING: Call hasCachedOcr() before calling this.
	 *  
  	 * @param documentId the ID of the document
	 * @param clientInstanceId the client instance the document is read for
	 * @param context the request, handed on to the content handler
	 * 
	 * @return a DataInputStream over the cached data with OCR performed
	 * 
	 * @throws VirtualViewerAPIException
	 */
	public DataInputStream getCachedOcrStream(String documentId, String clientInstanceId, Object context)
			throws VirtualViewerAPIException
	{
		byte[] processedContent = getCachedOcr(documentId, clientInstanceId, context);
		// A null from getCachedOcr makes the stream constructor throw, so hasCachedOcr must be
		// checked first.
		return new DataInputStream(new ByteArrayInputStream(processedContent));
	}
	
	/**
	 * Gets a DataInputStream over data with OCR performed.
	 * 
	 * @param ci the DocumentIdAndContent object for the document to operate on
	 * @param clientInstanceId the client instance the document is read for
	 * @param context the request, handed on to the content handler
	 * @param content the content bytes to perform OCR on
	 * 
	 * @return a DataInputStream over the the OCRed document
	 * 
	 * @throws VirtualViewerAPIException
     */
	public DataInputStream getOcrStream(DocumentIdAndContent ci, String clientInstanceId, 
			Object context, byte[] content)
			throws VirtualViewerAPIException
	{
		byte[] processedContent = performOcr(ci, clientInstanceId, context, content);
	
		// performOcr returns null when OCR is disabled and nothing is cached, which makes this
		// throw.
		return new DataInputStream(new ByteArrayInputStream(processedContent));
	}
	
	/**
	 * Gets the RasterMaster object used to perform OCR.
	 * 
	 * @return the RasterMaster
	 */
	public RasterMaster getRasterMaster()
	{
		return raster;
	}
}
