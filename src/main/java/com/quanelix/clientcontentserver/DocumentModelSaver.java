/*
 * Builds save payloads and assembled files from an AnnotationDocument. Saves, sends, uploads,
 * layer deletes and layer renames go to the session's ContentHandler, exports return the assembled
 * bytes, and emails go out through an EmailSender. A save first assembles new document content
 * when pages changed or redaction or watermarks are requested, then turns annotation layers,
 * bookmarks, notes and watermarks into byte payloads, hands them over in one ContentHandlerInput,
 * and follows up with delete calls for components that came back empty. assembleDocument picks one
 * of three routes: a straight copy of the first page's source bytes (exportSingleFile), a
 * page-by-page build in assembleTiff, or assemblePdf, which copies untouched pages in runs and
 * renders the rest. Each route writes into a temp file from createTempFile and returns it inside a
 * ContentFile whose file the caller deletes, and several steps overwrite options.outputFormat on
 * the caller's own ContentOptions.
 */
package com.quanelix.clientcontentserver;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.ExportInterface;
import Snow.FormatHash;
import Snow.SANN_RECT;
import Snow.SnowAnn;
import Snow.SnowXMLWriter;

import com.quanelix.cache.ContentOptions;
import com.quanelix.cache.ContentService;
import com.quanelix.cache.EmailSettings;
import com.quanelix.cache.annotation.AnnotationDocument;
import com.quanelix.cache.annotation.AnnotationLayerInfo;
import com.quanelix.cache.annotation.AnnotationLayerList;
import com.quanelix.cache.annotation.AnnotationPageLayer;
import com.quanelix.cache.annotation.BasePageData;
import com.quanelix.cache.annotation.ServerReferencePageData;
import com.quanelix.cache.annotation.Watermark;
import com.quanelix.contentadapter.DefaultEmailSender;
import com.quanelix.contentadapter.EmailSender;

import com.quanelix.common.transport.AnnotationLayer;
import com.quanelix.common.transport.VirtualViewerSnowAnn;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.RasterMaster;
import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.pdf.Exporter;
import com.quanelix.rastermaster.SnowDoc;
import com.quanelix.rastermaster.exceptions.PageNotFoundException;
import com.quanelix.rastermaster.exceptions.SnowException;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Builds saveable data from an AnnotationDocument and sends it to the session's ContentHandler,
 * assembling TIFF or PDF output when needed. Each instance is bound to one session id, and
 * settings and the contentHandler are looked up through sessionCacheIds on every call.
 */
public class DocumentModelSaver implements ContentService
{
   /**
    * Server-level settings, read for the annotation output format, clear-cache-on-save, the
    * extract-PDF-pages flag and email settings. Inside assemblePdf and assembleTiff a local
    * variable named config shadows this field and holds the session's ConversionOptions instead.
    */
   private ServerSettings config;
   /**
    * Key into sessionCacheIds for every processor and ConversionOptions lookup; set once in the
    * constructor and never reassigned.
    */
   private String sessionId;
   private static Logger logger = SnowLoggerFactory.getLogger(DocumentModelSaver.class); 
   /**
    * Every contentHandler and settings lookup in this class uses the value stored here for sessionId, so
    * the entry must exist before any method runs.
    */
   public static Map<String,String> sessionCacheIds;
   /**
    * During assembly, a layer counts as a redaction when its display name, or its annotation id if
    * the display name is null or empty, starts with this prefix. The close-time pruning in
    * saveDocumentModelInternal is looser and uses contains on both the display name and the id, so
    * a match anywhere in either removes the layer.
    */
   public static final String REDACTION_PREFIX = "vvRedaction";
   /**
    * Used only by emailDocument; the constructor replaces this null with a DefaultEmailSender.
    */
   private EmailSender emailSender = null;
   
   /**
    * Constructor
    * @param config The config to be used
    */
   public DocumentModelSaver(String sessionId, ServerSettings config)
   {
      this.sessionId = sessionId;
      this.config = config;
      // Each saver gets its own sender, and nothing in this class swaps it out afterwards.
      emailSender = new DefaultEmailSender();
   }
   

   /**
    * Full save path: annotationsOnly is false, so changed pages, redaction or watermarking can
    * trigger content assembly. An IOException is logged and turned into a null result, while
    * VirtualViewerAPIException reaches the caller unchanged.
    */
   @Override
   public ContentHandlerResult saveDocument(AnnotationDocument document, String clientInstanceId, ContentOptions options, boolean close, boolean closeAfter, boolean updateOnly, Object context)
            throws VirtualViewerAPIException
   {
      try
      {
         // The internal method takes annotationsOnly and updateOnly before options, a different
         // order from this method's own parameters, so keep the mapping straight when adding
         // arguments.
         return saveDocumentModelInternal(document, clientInstanceId, false, updateOnly, options, close, closeAfter, context);
      }
      catch (IOException e1)
      {
         logger.error("IOException in saveDocumentModel", e1);
      }
      return null;
   }
   
   /**
    * Annotation-only save: content is never assembled, close and closeAfter are both true, and the
    * internal method returns null on this path, so callers always get null here unless an
    * exception is thrown.
    */
   @Override
   public ContentHandlerResult saveAnnotations(AnnotationDocument document, String clientInstanceId, Object context)
            throws VirtualViewerAPIException
   {
      try
      {
         ContentOptions options = new ContentOptions();
         // -1 is the value assembleDocument reads as keep the source format. Because
         // annotationsOnly skips assembly, here it only gives the fresh options object a defined
         // format.
         options.outputFormat = -1;
         return saveDocumentModelInternal(document, clientInstanceId, true, false, options, true, true, context);
      }
      catch (IOException e1)
      {
         logger.error("IOException in saveAnnotations", e1);
      }
      return null;
   }
   
   
   /**
    * Runs in a fixed order: optional content assembly, layer cleanup, annotation layer
    * serialization, then bookmark, notes and watermark payloads, and last the ContentHandler
    * calls. Each component has a matching remove flag that is set only when that component is in
    * scope but the document no longer has any of it, so the handler is told to delete the stored
    * copy instead of receiving bytes.
    */
   private ContentHandlerResult saveDocumentModelInternal(AnnotationDocument document, String clientInstanceId, boolean annotationsOnly, boolean updateOnly, ContentOptions options, boolean close, boolean closeAfter, Object context)
            throws VirtualViewerAPIException , IOException
   {
      logger.trace("saveDocumentModel"); 

      byte[] documentContent = null;
      int documentFormat = -1;

      // Content is assembled only for a full save where pages changed or redaction or watermarking
      // is requested. For example, a document whose only change is a new annotation, saved without
      // redact, sends documentContent null and documentFormat -1, and the handler keeps the stored
      // content.
      if ((document.isPagesModified() || (options.redact) || (options.addWatermarks)) && !annotationsOnly)
      {
         logger.trace("Document content needs to be saved.");
         // optimize is true here, so the 300 passed as assignedOutputDpi never replaces the
         // configured dpi; assembleDocument uses it only when vector PDF is configured and
         // optimize is false.
         ContentFile contentFile = assembleDocument(document, clientInstanceId, options, context, true, 300);
         // The document is flagged as saved before the contentHandler has received anything.
         document.setContentSaved(true);
         documentContent = contentFile.getData();
         documentFormat = contentFile.getType();
         //if it's a temp file, get rid of it now
         File file = contentFile.getFile();
         // The assembled file is a temp file; the bytes have already been read into memory.
         if (file != null)
         {
            file.delete();
         }
      }
      else
         logger.trace("Document content not changed."); 

      // When the document stays open, clearUnsaved runs on the layer list before layers are
      // serialized. The redaction pruning below runs only when closing with redact set, so an open
      // document keeps its redaction layers in the annotation payload.
      if (!close)
      {
         document.getLayers().clearUnsaved();
      }
      else if (options.redact)
      {
         //drop the redaction layers so they are not saved as annotations
         AnnotationLayerList layerList = document.getLayers();
         // Matching layers are collected first and removed afterwards; removing them inside the
         // index loop would shift the following layers down and skip the one right after each
         // removal.
         ArrayList<AnnotationLayerInfo> redactionsToRemove = new ArrayList<>();
         for (int i=0; i<layerList.getLayerCount(); i++)
         {
            AnnotationLayerInfo layer = layerList.getLayerAt(i);
            String displayName = layer.getDisplayName();
            String objectId = layer.getAnnotationId();
            // Either field may be null, so each is checked separately; a layer is pruned when
            // either one contains the prefix anywhere, not only at the start.
            if ((displayName!=null && displayName.contains(REDACTION_PREFIX)) || (objectId!=null && objectId.contains(REDACTION_PREFIX)))
            {
               redactionsToRemove.add(layer);
            }
         }

         for (AnnotationLayerInfo layer : redactionsToRemove)
         {
            layerList.removeLayer(layer);
         }
      }

      AnnotationLayer[] annotationsLayers = null;
      // The session's ConversionOptions decide the layout: one AnnotationLayer per layer and
      // selected page, or one per layer covering all selected pages.
      if (getConversionOptions().isSplitLayersByPage())
      {
         annotationsLayers = getSplitPageAnnotationLayers(document, options.pageIndices, clientInstanceId, context);
      }
      else
      {
         annotationsLayers = getAnnotationLayers(document, options.pageIndices, clientInstanceId, context);
      }

      // Both builders return null when nothing needs saving. An empty array is used instead so the
      // contentHandler always gets a non-null value.
      if (annotationsLayers == null)
      {
         annotationsLayers = new AnnotationLayer[0];
      }

      // Bookmarks are in scope when they changed, for annotation-only and update-only saves, and
      // also whenever pages were modified, because page edits can move the pages bookmarks point
      // to.
      byte[] bookmarkContent = null;
      boolean removeBookmarks = false;
      // When bookmarks are in scope but the document has none, the flag makes the contentHandler delete
      // any it already has.
      if (document.isBookmarksModified() || annotationsOnly || document.isPagesModified() || updateOnly)
      {
         if (document.hasBookmarks())
         {
            // Only the selected pages' bookmarks are serialized when pageIndices is set; null
            // pageIndices is passed straight through to toBookmarksXml.
            bookmarkContent = document.toBookmarksXml(options.pageIndices).getBytes();
            try
            {
               // Decoding here is only for the trace log, so an encoding failure is logged and
               // never stops the save.
               logger.trace("Bookmark Bytes to be saved: {}", new String(bookmarkContent, "UTF-8"));
            }
            catch (UnsupportedEncodingException e1)
            {
               logger.trace("Unsupported encoding found in byte XML when logging", e1);
            }
         }
         else
         {
            logger.trace("Bookmarks modified and none received; deleting existing bookmarks");
            removeBookmarks = true;
         }
      }
      else
         logger.trace("Bookmarks not modified, skipping");

      byte[] notesContent = null;
      boolean removeNotes = false;
      // Unlike bookmarks, page modification alone does not bring notes into scope.
      if (document.isNotesModified() || annotationsOnly || updateOnly)
      {
         if (document.hasNotes())
         {
            String notes = document.getNotesXml();
            // If hasNotes is true but getNotesXml returns null, notesContent stays null and
            // removeNotes stays false, so the stored notes are left as they are.
            if (notes != null)
            {
               notesContent = notes.getBytes();
               logger.trace("Document notes will be saved."); 
            }
         }
         else
         {
            logger.trace("Notes modified and none received; deleting existing notes");
            removeNotes = true;
         }
      }
      else
         logger.trace("Notes not modified, skipping.");

      byte[] watermarksContent = null;
      boolean removeWatermarks = false;
      // Watermark data is stored separately only when the document is being closed and watermarks
      // are not being burned into the content; with addWatermarks the rules are already in the
      // assembled pages, so no separate payload or delete is produced.
      if (closeAfter && !options.addWatermarks && (document.isWatermarksModified() || annotationsOnly || updateOnly))
      {
         if (document.hasWatermarks())
         {
            watermarksContent = document.getWatermarksJson().toString().getBytes();
            // Any two-byte payload is treated as empty and leads to removeWatermarks being set
            // just below.
            if (watermarksContent != null && watermarksContent.length == 2)
            {
               // empty json object "{}" was converted to bytes
               watermarksContent = null;
            }
            if (watermarksContent == null)
            {
               logger.trace("No applicable watermarks received; deleting existing watermarks");
               removeWatermarks = true;
            }
            else
               logger.trace("Watermark Bytes will be saved.");
         }
         else
         {
            logger.trace("Watermarks modified and none received; deleting existing watermarks");
            removeWatermarks = true;
         }   
      }
      else
         logger.trace("Watermarks not modified, skipping.");

      // Resolved through the session's retrieval processor; this throws before any handler call if
      // that lookup fails.
      ContentHandler contentHandler = getContentHandler();
      ContentHandlerResult finalResults = null;
      if (!annotationsOnly)
      {
         ContentHandlerInput input = new ContentHandlerInput(document.getDocumentId(), clientInstanceId, context);
         input.setDocumentDisplayName(document.getDisplayName());
         input.setDocumentPageCount(document.size());
         input.setDocumentContent(documentContent);
         input.setDocumentFormat(documentFormat);
         input.setAnnotationLayers(annotationsLayers);
         input.setBookmarkContent(bookmarkContent);
         input.setWatermarkContent(watermarksContent);
         input.setNotesContent(notesContent);

         // Custom properties are copied into the input by key with put, next to the typed fields.
         // getCustomProperties must not return null, since size is called on it without a check.
         Map customProperties = document.getCustomProperties();
         if (customProperties.size() > 0)
         {
            Object[] keys = customProperties.keySet().toArray();
            for (Object key : keys)
            {
               input.put(key, customProperties.get(key));
            }
         }

         // Only the first contentHandler call's result is returned. The removal calls each get a fresh
         // input carrying just the id and contexts, and their results are ignored.
         if (updateOnly)
         {
            // An update-only save goes to saveDocumentComponentsAs and skips the delete calls for
            // bookmarks, notes and watermarks as well as the cached-text clear below.
            finalResults = contentHandler.saveDocumentComponentsAs(input);
         }
         else
         {
            finalResults = contentHandler.saveDocumentComponents(input);
            if (removeBookmarks)
            {
               contentHandler.deleteBookmarkContent(new ContentHandlerInput(document.getDocumentId(), clientInstanceId, context));
            }
            if (removeNotes)
            {
               contentHandler.deleteNotesContent(new ContentHandlerInput(document.getDocumentId(), clientInstanceId, context));
            }
            if (removeWatermarks)
            {
               contentHandler.deleteWatermarkContent(new ContentHandlerInput(document.getDocumentId(), clientInstanceId, context));
            }
         }

         // Cached page text is dropped for the document id and current page count only after a
         // normal save of modified pages, since the stored text no longer matches the new content.
         if (document.isPagesModified() && !updateOnly)
         {
            DocumentText.clearCachedText(document.getDocumentId(), document.size());
         }
         // Runs for both update-only and normal saves, after the handler has accepted the data.
         updateCacheEntry(document, clientInstanceId, context);
      }
      else
      {
         // Annotation-only branch: the input carries the id, page count and layers, with every
         // other payload set to null explicitly so the handler has nothing else to store. The
         // handler's result is not kept, so the method returns null here.
         ContentHandlerInput input = new ContentHandlerInput(document.getDocumentId(), clientInstanceId, context);
         input.setDocumentPageCount(document.size());
         input.setDocumentFile(null);
         input.setDocumentContent(null);
         input.setBookmarkContent(null);
         input.setWatermarkContent(null);
         input.setAnnotationLayers(annotationsLayers);
         contentHandler.saveDocumentComponents(input);
      }

      return finalResults;
   }

   /**
    * Used by assemblePdf's rasterizing step on a freshly decoded image. Despeckle here only ever
    * sharpens by -75 once the image is at 24 bits, whatever the despeckle amount; assembleTiff
    * instead uses the amount on 1-bit images.
    */
   private void applyImageAdjustments(RasterMaster rm, BasePageData page)
   {
      //Apply invert flag
      if (page.isInvertImage())
         rm.IMG_invert_bitmap();

      //Apply bright/contrast/gamma values.
      rm.IMGLOW_set_brightness(page.getBrightness());
      rm.IMGLOW_set_contrast(page.getContrast());
      rm.IMGLOW_set_gamma(page.getGamma());
      // Promotion comes after the tone settings and before sharpening, so the sharpen step always
      // works on a 24-bit bitmap.
      rm.IMG_promote_24();

      //Apply Despeckle
      if (page.getDespeckle() > 0)
         rm.IMG_sharpen_bitmap(-75);

      //Apply Anti-Aliasing switch
      if (page.isAntiAliasOff())
         rm.setAlias(0);
      else
         rm.setAlias(4);
   }

   /**
    * Prepares rm to decode input of the given format with the per-format dpi and bit depth. Width
    * and height are passed only when both are nonzero; if either is 0 the shorter overload is
    * used, so a format configured with width 8.5 and height 0 is read without page dimensions.
    */
   private void setDocumentInput(RasterMaster rm, ConversionOptions config, int format)
   {
      double width = config.getWidthForFormat(format);
      double height = config.getHeightForFormat(format);
      if (width == 0 || height == 0)
      {
         rm.IMGLOW_set_document_input(config.getDpiForFormat(format), config.getBitDepthForFormat(format), format);
      }
      else
      {
         rm.IMGLOW_set_document_input(config.getDpiForFormat(format), config.getBitDepthForFormat(format), format, width, height);
      }
   }

   /**
    * Builds the output by appending one page at a time to a temp file. For each page it either
    * copies the compressed source page unchanged or decodes it and applies crop, tone, despeckle,
    * watermark, annotation merge and rotation in that order, then compresses to
    * options.outputFormat and appends. Notes pages may follow. Only ServerReferencePageData pages
    * are accepted.
    */
   private ContentFile assembleTiff(AnnotationDocument document, RasterMaster rm, String clientInstanceId, ContentOptions options, Object context, int dpi) throws VirtualViewerAPIException, IOException
   {
      logger.trace("Assemble Using \"Extract -> Append\" /  \"Decompress -> Save -> Append\"");
      // Null means every page in document order; for a 3-page document that is {0, 1, 2}.
      int[] pages = options.pageIndices;
      if (pages == null)
      {
         pages = new int[document.size()];
         for (int i = 0; i < pages.length; i++)
            pages[i] = i;
      }

      FormatHash formatHash = FormatHash.getInstance();
      long timeStart = System.currentTimeMillis();
      ConversionOptions config = this.getConversionOptions();
      // Sets the dpi and a bit depth of 24 that rm uses for PDF input before any page is decoded;
      // assembleDocument passes the configured dpi, or assignedOutputDpi in the case its comment
      // describes.
      rm.IMGLOW_set_pdf_input(dpi, 24);

      DocumentIdAndContent lastContent = null;
      // Pages are appended to this file by absolute path; the file itself is returned in the
      // ContentFile for the caller to delete.
      File tempOutFile = createTempFile("documentModel", ".tif");
      String tempOutFileName = tempOutFile.getAbsolutePath();

      // The caller's options object is changed here, so later reads of options.outputFormat,
      // including emailDocument's file extension, see format 9 when the requested format is not in
      // the TIFF family.
      if (!formatHash.getFormat(options.outputFormat).isTiff())
      {
         options.outputFormat = 9;
      }

      getProcessor();
      for (int cur = 0; cur < pages.length; cur++)
      {
         int pageNum = pages[cur];
         BitmapHolder bm = new BitmapHolder();

         BasePageData page = document.getPage(pageNum);

         // Any other page type aborts the whole assembly with an exception at the end of this
         // branch.
         if (page instanceof ServerReferencePageData)
         {
            ServerReferencePageData serverPageData = (ServerReferencePageData) page;
            int pageIndex = serverPageData.getPageIndex();
            DocumentIdAndContent pageContent;
            // Only the most recently fetched content is reused, and only when it has the same
            // document id and holds this page index. For pages A0, A1, B0, A2 the code fetches A,
            // reuses it for A1, fetches B, then fetches A again.
            if (lastContent != null && lastContent.getDocumentId().equals(serverPageData.getDocumentId()) && lastContent.hasContent(pageIndex))
            {
               logger.trace("Reusing MRU document in assemble");
               pageContent = lastContent;
            }
            else
            {
               pageContent = getDocumentIdAndContent(clientInstanceId, serverPageData, context);
               lastContent = pageContent;
            }

            // The content index picks which stream inside the resolved content holds the page, and
            // the page offset is the page's number inside that stream.
            int contentPageIndex = pageContent.getContentIndex(pageIndex);
            int internalPageId = pageContent.getPageOffset(pageIndex);
            DataInputStream dis = pageContent.getDataInputStream(contentPageIndex);
            SnowDoc doc = pageContent.getSnowDoc(contentPageIndex);
            // A SnowDoc already knows its file type; a plain stream is probed at the page's
            // offset.
            int fileType = -1;
            if (doc == null)
            {
               fileType = FileTypeDetector.detectFileType(rm, dis, internalPageId);
            }
            else
            {
               fileType = doc.fileType;
            }
            // Fast path: the source is already in the TIFF family, in exactly the requested output
            // format, and the page has no rotation, inversion, brightness or contrast change,
            // gamma other than 100, despeckle or anti-alias switch. The compressed page bytes are
            // then copied without decoding.
            if (formatHash.getFormat(fileType).isTiff() && fileType == options.outputFormat && page.getRotateAngle() == 0
                     && !page.isInvertImage() && page.getBrightness() == 0 && page.getContrast() == 0 && page.getGamma() == 100
                     && page.getDespeckle() == 0 && !page.isAntiAliasOff()) //Check if there is no Document level modification
            {
               int[] errCode = new int[1];
               // Only compressed bytes are held after this; later steps that need pixels call
               // bm.decompress(rm) first.
               byte[] data = rm.IMGLOW_extract_page(dis, internalPageId, errCode);
               bm.setBitmapBytes(data);
            }
            else if (doc != null)
            {
               //convert whatever doc types we can't handle to tif and hold onto that so we can just reparse
               byte[] tifBytes = null;
               try
               {
                  // The SnowDoc renders the page to format 9, and those bytes, not the original
                  // stream, are decoded into rm just below at page 0.
                  tifBytes = doc.generateImage(9, internalPageId);
               }
               catch (SnowException e)
               {
                  logger.error("assembleTiff exception while creating an initial tiff image for document: {}", lastContent.getDocumentId());
                  throw new VirtualViewerAPIException("Error occurred while assembling document", e);
               }
               bm.setBitmapBytes(tifBytes);
               // The decode settings still come from the original file type, not from the rendered
               // format.
               setDocumentInput(rm, config, fileType);
               rm.IMG_decompress_bitmap(new DataInputStream(new ByteArrayInputStream(tifBytes)), 0);
               bm.setRasterMaster(rm);
            }
            else
            {
               // Plain stream path: the page is decoded straight from the source stream and the
               // decode time is reported to the retrieval processor per document and page.
               long decompStartTime = System.currentTimeMillis();
               setDocumentInput(rm, config, fileType);
               rm.IMG_decompress_bitmap(dis, internalPageId);
               
               long logDecompTime = System.currentTimeMillis() - decompStartTime;
               VirtualViewerRetrievalProcessor.logDecompressTime(serverPageData.getDocumentId(), internalPageId, logDecompTime);
               bm.setRasterMaster(rm);
            }

            //Crop
            if (page.hasCropRect())
            {
               // When the page took the fast path, rm holds no decoded pixels yet, so the same
               // condition is checked again to decompress before the crop rectangle is set.
               int[] cropRect = page.getCropRect();
               if (formatHash.getFormat(fileType).isTiff() && fileType == options.outputFormat && page.getRotateAngle() == 0
                        && !page.isInvertImage() && page.getBrightness() == 0 && page.getContrast() == 0 && page.getGamma() == 100
                        && page.getDespeckle() == 0 && !page.isAntiAliasOff()) // Check no document level changes
                 bm.decompress(rm);
               // The crop rectangle is x, y, width, height in image pixels; the cropped image is
               // also saved to a file named TempCroppedFile in the output format.
               rm.set_croprect(cropRect[0], cropRect[1], cropRect[2], cropRect[3]);
               rm.IMG_save_bitmap("TempCroppedFile", options.outputFormat);
            }
            else
            {
               // Without a crop the full image is selected, so later steps that read the crop
               // rectangle see the whole page.
               rm.set_croprect(0, 0, rm.getWidth(), rm.getHeight());
            }

            //Apply invert flag
            if (page.isInvertImage())
               rm.IMG_invert_bitmap();

            //Apply bright/contrast/gamma values.
            rm.IMGLOW_set_brightness(page.getBrightness());
            rm.IMGLOW_set_contrast(page.getContrast());
            rm.IMGLOW_set_gamma(page.getGamma());

            //Apply Despeckle
            boolean promoted = false;
            // 1-bit pages use the despeckle filter with the page's amount; other depths are
            // promoted to 24 bits if needed and sharpened by -75 instead. promoted records the
            // promotion so the annotation merge below does not promote a second time.
            if (page.getDespeckle() > 0)
            {
               if (rm.getBitsPerPixel() == 1)
                  rm.IMG_despeckle_bitmap(page.getDespeckle());
               else
               {
                  if (rm.getBitsPerPixel() != 24)
                  {
                     rm.IMG_promote_24();
                     promoted = true;
                  }
                  rm.IMG_sharpen_bitmap(-75);

               }
            }

            //Apply Anti-Aliasing switch
            if (page.isAntiAliasOff())
               rm.setAlias(0);
            else
               rm.setAlias(4);

            //Apply watermark
            if (options.addWatermarks && document.getWatermarks().hasWatermarksOnPage(pageNum))
            {
               // Watermarks are drawn onto the compressed bytes in the output format, and the
               // result replaces the bitmap bytes held by bm.
               bm.compress(options.outputFormat);
               byte[] bytes = bm.getBitmapBytes();
               bm.setBitmapBytes(applyWatermarks(rm, document, options.outputFormat, bytes, pageNum));
            }

            //Apply Annotations
            if ((options.redact || options.mergeTextAnnotations || options.mergeGraphicAnnotations) && !page.hasCropRect())
            {
               // Merging is skipped for cropped pages, so a page with a crop rectangle keeps its
               // annotations out of the output even when merge or redact options are set.
               AnnotationLayerList layerList = document.getLayers();
               for (int i = 0; i < layerList.getLayerCount(); i++)
               {
                  AnnotationLayerInfo layer = layerList.getLayerAt(i);
                  String name = layer.getDisplayName();
                  if (name == null || name.isEmpty())
                     name = layer.getAnnotationId();
                  // Hidden layers are still merged when they are redactions.
                  if (layer.isVisible() || layer.isRedaction())
                  {
                     VirtualViewerSnowAnn ann = null;
                     // createAnnotation is called only when the page has data for this layer;
                     // otherwise ann stays null and the layer is skipped for this page.
                     AnnotationPageLayer p = page.getAnnotationPageForLayer(layer);
                     if (p != null)
                        ann = (VirtualViewerSnowAnn) p.createAnnotation(clientInstanceId, getProcessor(), context);

                     if (ann != null)
                     {
                        //We're cloning the to-be-merged ann so that we don't damage original object
                        VirtualViewerSnowAnn mergeAnn = VirtualViewerSnowAnn.createFromByteArray(ann.toByteArray());

                        //Only retain annotations as per user options
                        if (!name.startsWith(REDACTION_PREFIX))
                        {
                           // Ordinary layers keep only the object kinds the user chose; with
                           // mergeTextAnnotations true and mergeGraphicAnnotations false, text
                           // objects stay and every other object is removed.
                           if (!options.mergeTextAnnotations)
                              mergeAnn.remove_text_objects();
                           if (!options.mergeGraphicAnnotations)
                              mergeAnn.remove_non_text_objects();
                        }
                        else if (!options.redact) //Retain redactions only if redact flag is true
                        {
                           // Redaction layers are emptied completely unless redact is set; with
                           // redact set they are merged whole, regardless of the two merge flags.
                           mergeAnn.remove_text_objects();
                           mergeAnn.remove_non_text_objects();
                        }

                        //We will have to promote and decompress in order to add annotations
                        bm.decompress(rm);
                        // Drawing needs a decoded 24-bit bitmap, so the page is decompressed and
                        // promoted once, even if several layers merge into it.
                        if (!promoted)
                        {
                           rm.IMG_promote_24();
                           promoted = true;
                        }

                        //If its Filenet, the annotation may be at a different resolution than the document
                        try
                        {
                           // Annotations flagged as FileNet with a stored size of exactly 2550 by
                           // 3300 are rescaled to the image size using exact points, and exact
                           // points are switched off again once the recalculation is done.
                           if (mergeAnn.isFilenet && mergeAnn.ann_width == 2550 && mergeAnn.ann_height == 3300)
                           {
                              mergeAnn.ann_use_exact_points = true;

                              //recalc will not work correctly unless the 
                              //resolution is set at a non-zero value.
                              int xres = rm.getXdpi();
                              if (xres == 0)
                                 xres = 72;

                              // With an image xdpi of 0 the recalculation runs at 72 instead.
                              mergeAnn.SANN_recalc_size(rm.getWidth(), rm.getHeight(), xres);
                              mergeAnn.SANN_set_croprect(0, 0, rm.getWidth(), rm.getHeight());
                              mergeAnn.ann_use_exact_points = false;
                           }

                           // Annotations flagged isDaeja with no stored size take the image size
                           // directly; sized ones are rescaled to it. double_byte and exact points
                           // are cleared first for this kind.
                           if (mergeAnn.isDaeja)
                           {
                              mergeAnn.double_byte = false;
                              mergeAnn.ann_use_exact_points = false;

                              // Both dimensions must be 0 to count as unsized; a size of 0 by 100
                              // goes through the recalculation instead.
                              if(mergeAnn.ann_width == 0 && mergeAnn.ann_height == 0)
                              {
                                 mergeAnn.SANN_set_size(rm.getWidth(),rm.getHeight());
                              }
                              else
                              {
                                 //If the image size has changed, resize the annotation
                                 mergeAnn.SANN_recalc_size(rm.getWidth(), rm.getHeight());
                              }
                              mergeAnn.SANN_set_croprect(0, 0, rm.getWidth(), rm.getHeight());
                           }
                           else
                           {
                              //If the image size has changed, resize the annotation
                              if (mergeAnn.ann_width != rm.getWidth() || mergeAnn.ann_height != rm.getHeight())
                                 mergeAnn.SANN_recalc_size(rm.getWidth(), rm.getHeight(), rm.getXdpi());
                              // Other annotations are rescaled only when their stored size differs
                              // from the image, using the image's xdpi, and are always cropped to
                              // the full image.
                              mergeAnn.SANN_set_croprect(0, 0, rm.getWidth(), rm.getHeight());
                              mergeAnn.ann_use_exact_points = false;
                           }
                        }
                        catch (Exception e)
                        {
                           // A sizing failure is logged and the merge still runs with the
                           // annotation as it stands.
                           logger.error("assembleTiff exception while sizing annotation", e);
                        }

                        //Merge
                        logger.trace("Merging Annotations - "); 
                        try
                        {
                           // A merge failure, unlike a sizing failure, aborts the whole assembly.
                           mergeAnn.SANN_merge_annotations(rm.getSnowbndObject(), null);
                        }
                        catch (Exception e)
                        {
                           logger.error("assembleTiff exception when merging annotations", e);
                           throw new VirtualViewerAPIException(e.getMessage());
                        }
                     }
                  }
               }
            }

            //Apply rotate if any
            if (page.getRotateAngle() != 0)
            {
               // Rotation runs after the merge so merged annotations turn with the page.
               bm.decompress(rm);
               rm.IMG_rotate_bitmap(page.getRotateAngle());
            }

            //Append page
            bm.compress(options.outputFormat);
            // Each page is compressed to the output format and appended to the temp file by name,
            // so pages land in the order of the pages array.
            rm.IMGLOW_append_page(tempOutFileName, bm.getBitmapBytes(), options.outputFormat);
         }
         else
            throw new VirtualViewerAPIException("Only ServerReferencePageData is permitted"); 
      }

      //Ascii Overlay Layers
      if (options.appendPages && document.ensureNotes().getNoteCount() > 0)
      {
         // Notes are appended only when appendPages is set and at least one note exists;
         // ensureNotes is called both for the count and for the text.
         DataInputStream dis;
         String layer = document.ensureNotes().toText(document.getDisplayName());
         byte[] bytes = layer.getBytes("UTF-8");
         dis = new DataInputStream(new ByteArrayInputStream(bytes));
         //Append AsciiOverlay pages 
         int totPages = rm.IMGLOW_get_pages(dis);
         for (int j = 0; j < totPages; j++)
         {
            RasterMaster rm1 = new RasterMaster();
            rm1.IMG_decompress_bitmap(dis, j);
            byte[] data = rm1.IMG_save_bitmap(options.outputFormat);
            rm.IMGLOW_append_page(tempOutFileName, data, options.outputFormat);
         }
      }//IF appendPages==true

      byte[] tiff_final;
      try
      {
         // The whole temp file is read back into memory; the file stays on disk inside the
         // ContentFile until the caller deletes it.
         tiff_final = ClientServerIO.getFileBytes(tempOutFile);
      }
      catch (IOException e)
      {
         throw new VirtualViewerAPIException(e.getMessage());
      }
      long timeEnd = System.currentTimeMillis();
      long time = timeEnd - timeStart;
      logger.debug("Assemble {} to TIFF took {} milliseconds", document.getDocumentId(), time);
      return new ContentFile(tempOutFile, tiff_final, options.outputFormat, document.getDocumentId());
   }

   /**
    * Chooses the assembly route from the first page's source type and the options, and fixes
    * options.outputFormat when it was -1. optimize and assignedOutputDpi only affect whether
    * vector output is used and which dpi the raster route gets.
    */
   private ContentFile assembleDocument(AnnotationDocument document, String clientInstanceId, ContentOptions options, Object context, boolean optimize, int assignedOutputDpi)
            throws VirtualViewerAPIException, IOException
   {
      // A fresh RasterMaster is made per assembly and passed to whichever builder runs, so no
      // decode state carries over from earlier calls.
      RasterMaster rm = new RasterMaster();
      rm.setShowExchangeInfo(options.showExchangeInfo);

      // Only page 0 decides the source type; the cast fails with a ClassCastException if that page
      // is not a ServerReferencePageData.
      BasePageData pageData = document.getPage(0);
      ConversionOptions conversionOptions = getConversionOptions();

      //Figure out SnowDoc type
      ServerReferencePageData spData = (ServerReferencePageData) pageData;
      DocumentIdAndContent docIdAndContent = getDocumentIdAndContent(clientInstanceId, spData, context);
      int contentIndex = docIdAndContent.getContentIndex(spData.getPageIndex());
      int pgNum = docIdAndContent.getPageOffset(spData.getPageIndex());
      DataInputStream dis = docIdAndContent.getDataInputStream(contentIndex);

      int fileType;
      SnowDoc snowDoc = docIdAndContent.getSnowDoc(contentIndex);
      if (snowDoc != null)
      {
         fileType = docIdAndContent.getSnowDocForPage(contentIndex).fileType;
      }
      else
      {
         fileType = FileTypeDetector.detectFileType(rm, dis, pgNum);
      }
      //Detect vector output
      FormatHash formatHash = FormatHash.getInstance();
      // Vector output requires optimize, needsRasterization returning true, a source of type 59,
      // and a requested format of -1, 59 or 88. With a type-59 source, no output format, and the
      // extract-PDF-pages setting on with no low-permission redaction layer, vectorOut is true and
      // assemblePdf runs.
      boolean vectorOut = (optimize && needsRasterization(document) && fileType==59 && (options.outputFormat==-1 || options.outputFormat==59 || options.outputFormat==88));

      //If output format is specified, use the converter to construct the file
      if (options.outputFormat != -1)
      {
         logger.info("assembleDocument: Output Format is {}", formatHash.getFormatName(options.outputFormat));
      }
      else
      {
         logger.info("Output Format is the same as the original format which is  {}", formatHash.getFormatName(fileType));
      }
      // Pass-through route: no output format requested and nothing to merge, redact, watermark,
      // append or change on any page. The first page's resolved source bytes are copied as they
      // are, with the source type as the format.
      if ((options.outputFormat == -1) && (!options.mergeTextAnnotations && !options.mergeGraphicAnnotations && !options.redact && !options.addWatermarks && !options.appendPages && !document.isPagesModified() && !document.hasPageChanges()))
      {
         return exportSingleFile(context, clientInstanceId, document, fileType);
      }

      if (options.outputFormat == -1)
      {
         // Vector source types resolve to 59 and everything else keeps its own type; this writes
         // into the caller's options object.
         options.outputFormat = (formatHash.isVectorFormat(fileType) ? 59 : fileType);
      }

      // Every case that is neither vector output nor format 59 goes to assembleTiff. For example,
      // a raster source with type X, no output format and redact set resolves to X here and is
      // built by assembleTiff, which switches to format 9 if X is not in the TIFF family.
      if (!vectorOut && (options.outputFormat != 59))
      {
         // assignedOutputDpi only replaces the configured dpi when vectorPDF is set and
         // optimize is false.
         int dpi = conversionOptions.getDpiForFormat(59);
         if (conversionOptions.isVectorPdf() && !optimize)
         {
            dpi = assignedOutputDpi;
         }
         // The raster route takes its starting dpi from the format-59 setting, not from the output
         // format's own setting.
         return assembleTiff(document, rm, clientInstanceId, options, context, dpi);
      }
      else
      {
         return assemblePdf(rm, context, clientInstanceId, document, options);
      }
   }

   /**
    * Converts a pixel rectangle at dpi into point units with the y axis counted up from the bottom
    * of an ann_height-tall page. At dpi 144 the ratio is 0.5, so with ann_height 1584 and a rect
    * of left 144, top 288, right 432, bottom 576 the result is x 72, y 792 - 288 = 504, width 144,
    * height 144.
    */
   private Rectangle2D.Double toPdfRectangle(SANN_RECT rc, int ann_height, int dpi)
   {
      float ratio = (72f / dpi);
      int adjusted_left = (int) (rc.left * ratio);
      int width = (int) ((rc.right - rc.left) * ratio);
      int height = (int) ((rc.bottom - rc.top) * ratio);
      // Height and bottom are truncated to int separately before subtracting, so the top can
      // differ by one from a single rounded value.
      int adjusted_top = (int) (ann_height * ratio) - (int) (rc.bottom * ratio);

      Rectangle2D.Double rect = new Rectangle2D.Double(adjusted_left, adjusted_top, width, height);
      return rect;
   }

   /**
    * Builds one AnnotationLayer entry per annotation layer and page instead of a single entry per layer.
    * 
    * @param document The AnnotationDocument that will be saved
    * @param pageIndexes The page indexes that should be saved; all pages when null
    * @param clientInstanceId The context of the originating servlet
    * @param context The server object context for file access
    * @return The AnnotationLayers to be saved
    * @throws VirtualViewerAPIException
    */
   private AnnotationLayer[] getSplitPageAnnotationLayers(AnnotationDocument document, int[] pageIndexes, String clientInstanceId, Object context) throws VirtualViewerAPIException
   {
      // Returns null when neither annotations nor content were modified. Otherwise there is one
      // entry per layer and selected page, in slot position * layerCount + layer, the position
      // being the page's place in the selection. For example, with 2 pages and 3 layers, the
      // second page's layer 2 lands in slot 5.
      AnnotationLayer array[] = null;
      // Null selection expands to every page index, the same way as in getAnnotationLayers.
      int pageIndexLimit;
      if (pageIndexes == null)
      {
         pageIndexLimit = document.size();
         pageIndexes = new int[pageIndexLimit];
         for (int i = 0; i < pageIndexLimit; i++)
         {
            pageIndexes[i] = i;
         }
      }
      else
      {
         pageIndexLimit = pageIndexes.length;
      }
      //we only save the annotations if there is something to save.
      if (document.isAnnotationsModified() || document.isPagesModified())
      {
         AnnotationLayerList layers = document.getLayers();
         // Sized for every layer times every selected page; all slots are filled below, because a
         // page without data for a layer gets an empty annotation.
         array = new AnnotationLayer[layers.getLayerCount() * pageIndexLimit];
         for (int j = 0; j < layers.getLayerCount(); j++)
         {
            AnnotationLayerInfo layer2 = layers.getLayerAt(j);
            //we need to take each annotation page and add to the layers property as a byte[]
            for (int selectedIndex = 0; selectedIndex < pageIndexLimit; selectedIndex++)
            {
               // i is the document page index used to read data, while selectedIndex is the page's
               // place in the selection and is what gets stored.
               int i = pageIndexes[selectedIndex];
               int index = selectedIndex * layers.getLayerCount() + j;
               // setPageSpecificIndex records the selection position, so with pageIndexes {4, 7}
               // the entries for page 7 carry index 1.
               array[index] = new AnnotationLayer();
               array[index].setPageSpecificIndex(selectedIndex);
               array[index].setNew(layer2.isNewLayer());
               array[index].setModified(layer2.isDirty() || document.isPagesModified());
               array[index].setDocumentId(document.getDocumentId());
               // In this layout both the layer name and the object id are the annotation id; the
               // display name is not used, and the properties hold only the redaction flag, no
               // permission level.
               array[index].setLayerName(layer2.getAnnotationId());
               Map props = new HashMap();
               Boolean redactionFlag = layer2.isRedaction();
               props.put(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG, redactionFlag);
               array[index].setProperties(props);

               array[index].setLayerObjectId(layer2.getAnnotationId());

               int len = 0;
               SnowXMLWriter writer = null;
               VirtualViewerSnowAnn completedAnnotation = null;
               // Starting buffer for the ANN and XML writers; it is grown with
               // ImageUtils.increaseBytes when a writer overflows it.
               byte[] data = new byte[50000];

               VirtualViewerSnowAnn annotation = null;
               AnnotationPageLayer pageLayer = document.getPage(i).getAnnotationPageForLayer(layer2);
               if (pageLayer != null)
                  annotation = (VirtualViewerSnowAnn) pageLayer.createAnnotation(clientInstanceId, getProcessor(), context);
               // Pages with no data for this layer get a blank annotation so every slot still
               // receives serialized data.
               if (annotation == null)
               {
                  annotation = new VirtualViewerSnowAnn();
               }
               // completedAnnotation is reset to null for every page, so in this layout it is
               // always the current page's own annotation.
               if (completedAnnotation == null)
               {
                  completedAnnotation = annotation;
               }
               // pageNumber is set to the selection position, not the document index, before
               // writing.
               annotation.pageNumber = selectedIndex;
               boolean annotationWritten = false;

               while (annotationWritten == false)
               {
                  // 0 writes an XML page into a writer chain, 1 writes ANN bytes into data and
                  // retries with a larger buffer until a positive length comes back, and 2
                  // replaces data with FNX output and sets len to -1 so the bytes are kept
                  // untrimmed.
                  switch (config.getAnnotationFormat())
                  {
                  case 0: // XML
                     try
                     {
                        writer = annotation.SANN_write_ann_xml_page(writer);
                        annotationWritten = true;
                     }
                     catch (ArrayIndexOutOfBoundsException e)
                     {
                        // the annotation overflowed while being written; try again
                     }
                     catch (IOException e)
                     {
                        logger.error("getSplitPageAnnotationLayers: exception while writing ann xml", e);
                        throw new VirtualViewerAPIException("Error occurred while writing the annotations", e);
                     }
                     break;
                  case 1: // ANN
                     try
                     {
                        len = writeAnnotationPages(annotation, data);
                        if (len > 0)
                        {
                           annotationWritten = true;
                        }
                     }
                     catch (ArrayIndexOutOfBoundsException e)
                     {
                        // we know this is coming internally from the Annotator
                        //there are times when as the annotation is being written it will
                        // overflow the array and result in this exception. When this occurs,
                        //we will need to increase the size again.
                     }
                     // Overflow and a zero length both lead to a larger buffer and another pass of
                     // the while loop.
                     if (!annotationWritten)
                     {
                        data = ImageUtils.increaseBytes(data);
                     }
                     break;
                  case 2: // FNX
                     // With no annotation on the page, data stays the empty starting buffer and
                     // len stays 0, so the slot ends up with the buffer trimmed to length 0.
                     if (annotation.hasAnnotation())
                     {
                        int[] err_num = new int[1];
                        if (annotation.isModified())
                        {
                           annotation.setAutoDetect(false);
                        }
                        data = annotation.SANN_write_ann_fnx(null, err_num);
                        len = -1;
                     }
                     annotationWritten = true;
                     break;
                  default:
                  }
               }
               // Only the XML format leaves a writer behind; the document wrapper is added first,
               // then the whole XML is written into data, and the buffer is grown and the write
               // retried on overflow.
               if (writer != null)
               {
                  boolean isCompleteAnnotationWritten = false;
                  try
                  {
                     // A failure to add the document wrapper is only logged; the final write below
                     // still runs with whatever writer came back.
                     writer = completedAnnotation.SANN_write_ann_xml_document(writer);
                  }
                  catch (IOException e)
                  {
                     logger.error("getSplitPageAnnotationLayers: exception while building complete ann xml", e);
                  }
                  while (!isCompleteAnnotationWritten)
                  {
                     try
                     {
                        //Ask the application to write the completed annotation
                        len = completedAnnotation.SANN_write_ann_xml(data, writer);
                        isCompleteAnnotationWritten = true;
                     }
                     catch (ArrayIndexOutOfBoundsException e)
                     {
                        // we know this is coming internally from the Annotator
                        //there are times when as the annotation is being written it will
                        // overflow the array and result in this exception. When this occurs,
                        //we will need to increase the size again.
                        logger.trace("getSplitPageAnnotationLayers: ArrayIndexOutOfBoundsException caught, continuing to increase bytes");
                     }
                     catch (IOException e)
                     {
                        logger.error("getSplitPageAnnotationLayers: exception while writing completed ann xml", e);
                        throw new VirtualViewerAPIException("Error occurred while writing the annotations", e);
                     }
                     if (!isCompleteAnnotationWritten)
                     {
                        data = ImageUtils.increaseBytes(data);
                     }
                  }
               }
               byte[] finalAnnData = null;
               // -1 marks FNX output that already has its exact size; every other result is cut to
               // the written length.
               if (len != -1)
               {
                  finalAnnData = ImageUtils.trimBytes(data, len);
               }
               else
               {
                  finalAnnData = data;
               }
               array[index].setData(finalAnnData);
            }
         }
      }
      return array;
   }

   /**
    * Gets the annotation page layers. This is just a single entry.
    */
   private AnnotationLayer[] getAnnotationLayers(AnnotationDocument document, int[] pageIndexes, String clientInstanceId, Object context)
            throws VirtualViewerAPIException
   {
      // Null selection expands to every page index, for example {0, 1, 2} for a 3-page document.
      int pageIndexLimit;
      if (pageIndexes == null)
      {
         pageIndexLimit = document.size();
         pageIndexes = new int[pageIndexLimit];
         for (int i = 0; i < pageIndexLimit; i++)
         {
            pageIndexes[i] = i;
         }
      }
      else
      {
         pageIndexLimit = pageIndexes.length;
      }
      ArrayList<AnnotationLayer> array = null;
      //we only save the annotations if there is something to save.
      if (document.isAnnotationsModified() || document.isPagesModified())
      {
         array = new ArrayList<AnnotationLayer>();
         AnnotationLayerList layers = document.getLayers();
         for (int j = 0; j < layers.getLayerCount(); j++)
         {
            AnnotationLayerInfo layer2 = layers.getLayerAt(j);
            // The layer with id TIFF_TAG_LAYER is never sent as a separate layer, and if the
            // document has page changes its presence makes the whole save fail with the exception
            // below. getAnnotationId must not be null here.
            if (!layer2.getAnnotationId().equals("TIFF_TAG_LAYER"))
            {
               AnnotationLayer alayer = new AnnotationLayer();
               alayer.setNew(layer2.isNewLayer());
               alayer.setModified(layer2.isDirty() || document.isPagesModified());
               alayer.setDocumentId(document.getDocumentId());
               alayer.setLayerObjectId(layer2.getAnnotationId());
               // The display name is used when present; a null or empty display name falls back to
               // the annotation id.
               alayer.setLayerName(layer2.getDisplayName());
               if (alayer.getLayerName() == null || alayer.getLayerName().length() == 0)
               {
                  alayer.setLayerName(layer2.getAnnotationId());
               }

               // Unlike the per-page layout, each entry here also carries the layer's permission
               // level.
               Map props = new HashMap();
               props.put(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG, layer2.isRedaction());
               props.put(AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL, layer2.getPermissionLevel());
               alayer.setProperties(props);

               int len = 0;
               SnowXMLWriter writer = null;
               VirtualViewerSnowAnn completedAnnotation = null;
               byte[] data = new byte[50000];
               // The first selected page that has an annotation for this layer supplies its
               // ann_dpi to blank pages. With pages {0, 1, 2} and only page 1 annotated at 200
               // dpi, the blank annotations for pages 0 and 2 are given 200 too; -1 means no page
               // had one.
               int losslessDPI = -1;

               //Take the DPI of the first existing annotation for pages without one
               for (int i = 0; i < pageIndexLimit; i++)
               {
                  // Annotations for pages up to the first hit are created here and then created
                  // again in the write loop below.
                  AnnotationPageLayer p = document.getPage(pageIndexes[i]).getAnnotationPageForLayer(layer2);
                  VirtualViewerSnowAnn tempAnn = null;
                  if (p != null)
                     tempAnn = (VirtualViewerSnowAnn) p.createAnnotation(clientInstanceId, getProcessor(), context);
                  if (tempAnn != null)
                  {
                     losslessDPI = tempAnn.ann_dpi;
                     break;
                  }
               }
               // Every selected page is written into the same annotation output for this layer, in
               // selection order.
               for (int pageIndex = 0; pageIndex < pageIndexLimit; pageIndex++)
               {
                  int i = pageIndexes[pageIndex];

                  AnnotationPageLayer pageLayer = document.getPage(i).getAnnotationPageForLayer(layer2);
                  VirtualViewerSnowAnn annotation = null;

                  if (pageLayer != null)
                     annotation = (VirtualViewerSnowAnn) pageLayer.createAnnotation(clientInstanceId, getProcessor(), context);

                  if (annotation == null)
                  {
                     annotation = new VirtualViewerSnowAnn();

                     //Apply losslessDPI, so that when annotation is written with page, it maintains its quality
                     if (losslessDPI != -1)
                     {
                        // Applied only to blank placeholders; real annotations keep their own dpi.
                        annotation.ann_dpi = losslessDPI;
                     }
                  }
                  if (completedAnnotation == null)
                  {
                     completedAnnotation = annotation;
                  }
                  // The selection position, not the document index, becomes the annotation's page
                  // number, so page 7 in a selection {4, 7} is written as page 1.
                  annotation.pageNumber = pageIndex;
                  boolean annotationWritten = false;
                  while (annotationWritten == false)
                  {
                     // Same per-format write rules as in getSplitPageAnnotationLayers: XML chains
                     // pages into one writer, ANN retries with a larger buffer until the length is
                     // positive, and FNX replaces data and marks len -1.
                     switch (config.getAnnotationFormat())
                     {
                     case 0: // XML
                        try
                        {
                           writer = annotation.SANN_write_ann_xml_page(writer);
                           annotationWritten = true;
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                           // the annotation overflowed while being written; try again
                        }
                        catch (IOException e)
                        {
                           logger.error("getAnnotationLayers: exception while writing ann xml", e);
                           throw new VirtualViewerAPIException("Error occurred while writing the annotations", e);
                        }
                        break;
                     case 1: // ANN
                        try
                        {
                           len = writeAnnotationPages(annotation, data);
                           annotationWritten = len > 0;
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                           // we know this is coming internally from the Annotator, there are times when as the
                           // annotation is being written it will overflow the array and result in this exception.
                           // When this occurs, we will need to increase the size again.
                        }
                        if (!annotationWritten)
                        {
                           data = ImageUtils.increaseBytes(data);
                        }
                        break;
                     case 2: // FNX
                        if (annotation.hasAnnotation())
                        {
                           int[] err_num = new int[1];
                           if (annotation.isModified())
                           {
                              annotation.setAutoDetect(false);
                           }
                           data = annotation.SANN_write_ann_fnx(null, err_num);
                           len = -1;
                        }
                        annotationWritten = true;
                        break;
                     default:
                     }
                  }
               }
               // completedAnnotation is the first page's annotation; the accumulated XML writer is
               // finished through it into one document for the layer, growing data on overflow.
               if (writer != null && completedAnnotation != null)
               {
                  boolean isCompleteAnnotationWritten = false;
                  try
                  {
                     writer = completedAnnotation.SANN_write_ann_xml_document(writer);
                  }
                  catch (IOException e)
                  {
                     logger.error("getAnnotationLayers: exception while building complete ann xml", e);
                  }
                  while (!isCompleteAnnotationWritten)
                  {
                     try
                     {
                        //Ask the application to write the completed annotation
                        len = completedAnnotation.SANN_write_ann_xml(data, writer);
                        isCompleteAnnotationWritten = true;
                     }
                     catch (ArrayIndexOutOfBoundsException e)
                     {
                        // we know this is coming internally from the Annotator, there are times when as the
                        // annotation is being written it will overflow the array and result in this exception.
                        // When this occurs, we will need to increase the size again.
                        logger.trace("getAnnotationLayers: ArrayIndexOutOfBoundsException caught, continuing to increase bytes");
                     }
                     catch (IOException e)
                     {
                        logger.error("getAnnotationLayers: exception while writing complete ann xml", e);
                        throw new VirtualViewerAPIException("Error occurred while writing the annotations", e);
                     }
                     if (!isCompleteAnnotationWritten)
                     {
                        data = ImageUtils.increaseBytes(data);
                     }
                  }
               }

               byte[] finalAnnData;
               // FNX output, marked by -1, is stored as produced; ANN and XML output is trimmed to
               // the written length.
               if (len != -1)
               {
                  finalAnnData = ImageUtils.trimBytes(data, len);
               }
               else
               {
                  finalAnnData = data;
               }
               alayer.setData(finalAnnData);
               array.add(alayer);
            }
            else if (document.hasPageChanges())
            {
               // Raised during the layer loop, so no partial layer list is returned when this
               // happens.
               throw new VirtualViewerAPIException("Cannot save alterations to pages with embedded annotations");
            }
         }
      }

      // An empty list, or no list when nothing changed, comes back as null;
      // saveDocumentModelInternal turns that into an empty array.
      AnnotationLayer layerArray[] = null;
      if (array != null && !array.isEmpty())
      {
         layerArray = new AnnotationLayer[array.size()];
         for (int k = 0; k < array.size(); k++)
         {
            layerArray[k] = array.get(k);
         }
      }
      return layerArray;
   }

   /**
    * The cached copy is removed only when the server clears the cache on save and either pages or
    * metadata changed. For example, with clear-on-save on and only annotations changed, the cache
    * entry is kept.
    */
   private void updateCacheEntry(AnnotationDocument document, String clientInstanceId, Object context) throws VirtualViewerAPIException
   {
      //update CACHE with changes
      if (!config.isClearCacheOnSave() || (!document.isPagesModified() && !document.isMetadataModified()))
      {
         logger.trace("Keeping the cache entry the same per web.xml"); 
      }
      else
      {
         //Need to clear Cache if doc changed.
         getProcessor().removeCachedDocument(document.getDocumentId(), clientInstanceId, context);
      }
   }

   /**
    * Copies content index 0 of the first page's resolved document into a temp file named with the
    * extension of outputFormat, then reads it back so the result matches the other assembly
    * routes. Any other pages are not consulted.
    */
   private ContentFile exportSingleFile(Object context, String clientInstanceId, AnnotationDocument doc, int outputFormat) throws VirtualViewerAPIException
   {
      File tempFile = createTempFile("tempExport", FormatHash.getInstance().getFormatExtension(outputFormat));

      DocumentIdAndContent content = getDocumentIdAndContent(clientInstanceId, (ServerReferencePageData)doc.getPage(0), context);
      // The bytes go through the temp file, so the ContentFile carries a real file that callers
      // can delete just as with the other routes.
      ClientServerIO.saveFileBytes(content.getContentBytes(0),tempFile);

      byte[] pdfBytes;
      try
      {
         pdfBytes = ClientServerIO.getFileBytes(tempFile);
      }
      catch (IOException e)
      {
         throw new VirtualViewerAPIException(e.getMessage());
      }
      // The variable is named pdfBytes, but it holds the source bytes in whatever format
      // outputFormat names.
      return new ContentFile(tempFile, pdfBytes, outputFormat, doc.getDocumentId());
   }

   /**
    * Produces one PDF from the selected pages, or all pages when pageIndices is null. Unmodified
    * PDF pages are copied in runs, and every other page is converted, annotated, redacted,
    * rasterized, watermarked and rotated in that order. A failed HTML conversion, page extract or
    * Exporter open deletes the temp file and throws.
    */
   private ContentFile assemblePdf(RasterMaster rm, Object context, String clientInstanceId, AnnotationDocument document, ContentOptions options) throws VirtualViewerAPIException
   {
      // This local config shadows the server settings field and holds the session's
      // ConversionOptions.
      ConversionOptions config = getConversionOptions();
      
      // Null means every page in document order.
      int[] pages = options.pageIndices;
      if (pages == null)
      {
         pages = new int[document.size()];
         for (int i = 0; i < pages.length; i++)
            pages[i] = i;
      }

      long timeStart = System.currentTimeMillis();
      logger.trace("Assembling PDF"); 

      // Every output page, copied run or rendered page, is appended to this file by absolute path.
      File tempPdfOutputFile = createTempFile("tempExport", ".pdf");
      String tempPdfOutputFileName = tempPdfOutputFile.getAbsolutePath();

      try
      {
         DocumentIdAndContent documentIdAndContent = null;
         DataInputStream sequenceStream = null;
         int contentIndex = 0;
         // sequenceList holds 0-based page numbers from one content stream (sequenceStream) that can
         // be copied unchanged. They are appended together in one extract when the run is broken,
         // and once more after the loop.
         ArrayList<Integer> sequenceList = new ArrayList<Integer>();

         getProcessor();
         for (int cur = 0; cur < pages.length; cur++)
         {
            int pageNum = pages[cur];
            BasePageData pageData = document.getPage(pageNum);
            boolean crop = pageData.hasCropRect();

            DataInputStream dis = null;
            ServerReferencePageData spData = (ServerReferencePageData) pageData;
            int pageIndex = spData.getPageIndex();
            int pgNum, currentIndex;
            boolean resetCC = false;

            // Only the most recently resolved content is reused, and only when it has the same
            // document id and holds this page index.
            if (documentIdAndContent != null && documentIdAndContent.getDocumentId().equals(spData.getDocumentId()) && documentIdAndContent.hasContent(pageIndex))
            {
               logger.trace("Reusing MRU document in assemble"); 
               currentIndex = documentIdAndContent.getContentIndex(pageIndex);
            }
            else
            {
               DocumentIdAndContent pgContent = getDocumentIdAndContent(clientInstanceId, spData, context);
               // resetCC marks a switch to newly fetched content after the first one, which forces
               // any pending run to be flushed from the old stream.
               if (documentIdAndContent != null)
               {
                  resetCC = true;
               }
               documentIdAndContent = pgContent;
               currentIndex = documentIdAndContent.getContentIndex(pageIndex);
            }
            
            // pgNum is the 0-based page inside the selected content stream, not the document page
            // index.
            pgNum = documentIdAndContent.getPageOffset(pageIndex);
            dis = documentIdAndContent.getDataInputStream(currentIndex);

            SnowDoc doc = documentIdAndContent.getSnowDoc(currentIndex);
            int fileType = -1;
            if (doc != null)
               fileType = doc.fileType;
            else
               fileType = FileTypeDetector.detectFileType(rm, dis, pgNum);

            if (contentIndex < 0)
               contentIndex = currentIndex;

            // The first page's stream starts the first run; later runs are reset from the current
            // page's stream when a run is flushed.
            if (sequenceStream == null)
               sequenceStream = dis;

            // Only unmodified type-59 pages without modified annotations can be copied unchanged,
            // and a watermark on the page cancels that. The redact and merge options are not
            // consulted for this decision.
            boolean canOptimize = false;
            if (fileType == 59)
            {
               //unmodified pdf pages can be copied as they are
               if (!spData.isModified() && !spData.hasModifiedAnnotations())
               {
                  canOptimize = true;

                  //pdf watermarked?
                  if (options.addWatermarks && document.getWatermarks().hasWatermarksOnPage(pageNum))
                  {
                     canOptimize = false;
                  }
               }
            }

            //If optimization is enabled, doc->PDF, sameDocument, and not redaction, just append pages
            boolean forceRender = (resetCC || contentIndex != currentIndex);
            // True when the page number is not already queued; repeating a page breaks the run.
            // For pages 0, 1, 0 from one stream, 0 and 1 queue, then the second 0 flushes "1,2"
            // and queues 0 again.
            boolean pageInSequence = !sequenceList.contains(pgNum);
            if (canOptimize && !forceRender && pageInSequence)
               sequenceList.add(pgNum);
            else
            {
               // Pending pages are copied in one extract before this page so the output keeps
               // document order.
               if (!sequenceList.isEmpty()) //Optimization is disturbed
               {
                  //We've got a pending optimization pageNums so while changing documents, we have to append those
                  DataInputStream stream = dis; //use correct stream for the document
                  // When the content changed, the queued pages belong to the previous stream, not
                  // the current one.
                  if (forceRender)
                     stream = sequenceStream; //use original stream

                  //Extract pending pages from a single stream
                  appendPagesByIndex(rm, stream, sequenceList, tempPdfOutputFileName);
                  sequenceList.clear(); //clear pending pages in warehouse
               }
               sequenceStream = dis;
               // A new run starts from this page's stream and content index, whether or not the
               // page itself is queued.
               contentIndex = currentIndex;

               //Now that the optimization list is cleared, add the current page
               if (canOptimize)
                  sequenceList.add(pgNum);
               else
               {
                  //So we cannot optimize, proceed to extract/save
                  setDocumentInput(rm, config, fileType);
                  // Stored before rendering and applied only after watermarking, so watermarks are
                  // drawn on the unrotated page.
                  int rotateAngle = pageData.getRotateAngle();

                  // Phase 1 - Rasterize only if image adjustments or cropping are present
                  boolean redactionsApplied = false;
                  ArrayList<Rectangle2D.Double> redactionsRects = new ArrayList<Rectangle2D.Double>();
                  ArrayList<SnowAnn> redactionsAnns = new ArrayList<SnowAnn>();
                  // Image adjustments and cropping can only be applied to pixels, so any of them
                  // forces a raster pass in phase 5; a redaction over an image can also set this
                  // later.
                  boolean doRasterize = false;
                  
                  if (pageData.isInvertImage() || pageData.getBrightness()!=0 || pageData.getContrast()!=0 || pageData.getGamma()!=100 || pageData.getDespeckle()!=0
                      || pageData.isAntiAliasOff() || pageData.hasCropRect())
                  {
                     doRasterize = true;
                  }

                  // Phase 1.2
                  //Logics for storing the xdpi of loaded document. We need this due to the fact
                  //once rasterized its xdpi/ydpi becomes that of target device and resolution changes
                  //we lose track for original document xdpi/ydpi
                  int loadedDocumentXDPI = 0;
                  // Set only for type 82 sources, which are converted by IMG_vector_to_pdf and
                  // later use the configured format-59 dpi for rasterizing and crop scaling.
                  boolean isPdfOutputRequired = false;
                  double loadedDocumentsSourceWidth = 0.0;
                  double loadedDocumentsSourceHeight = 0.0;

                  // Phase 2 - Generate PDF Bytes
                  byte[] sourceBytes = null;
                  // The source page's file info is read first so its xdpi is known before
                  // conversion changes it.
                  if (fileType == 82)
                  {
                     int[] err = new int[1];
                     isPdfOutputRequired = true;
                     rm.IMGLOW_get_fileinfo(dis, pgNum);
                     loadedDocumentXDPI = rm.getXdpi();
                     // A negative error code deletes the temp file and ends the whole assembly.
                     sourceBytes = rm.IMG_vector_to_pdf(dis, pgNum, err);
                     if (err[0] < 0)
                     {
                        logger.error("AssemblePDF: Failed to convert the HTML document with ID {} to PDF", documentIdAndContent.getDocumentId());
                        tempPdfOutputFile.delete();
                        throw new VirtualViewerAPIException("Error occurred while assembling document");
                     }
                  }
                  else if (fileType != 59)
                  {
                     // Any other non-59 type is turned into text content and rendered to a PDF
                     // page; redactions are burned into that content first when redact is set.
                     redactionsApplied = true;
                     boolean hasText = false;
                     byte[] text = null;
                     RasterMaster textRaster = null;

                     // The SnowDoc supplies text, resolution and page size; if text extraction
                     // fails the page is rendered without text, and if the page size is missing
                     // both sizes become 0, which selects the ratio-free crop scaling later.
                     if (doc != null)
                     {
                        hasText = doc.hasText();
                        try
                        {
                           // The text is read even if hasText turns out false.
                           text = doc.extractText(pgNum);
                        }
                        catch (SnowException e)
                        {
                           logger.error("Error extracting text of {}; not including text in final product", documentIdAndContent.getDocumentId());
                           hasText = false;
                        }
                        // resolution() is taken as the loaded xdpi and later drives crop scaling
                        // and the output dpi of rasterized pages.
                        loadedDocumentXDPI = doc.resolution();
                        try
                        {
                           loadedDocumentsSourceWidth = doc.pageWidth(pgNum);
                           loadedDocumentsSourceHeight = doc.pageHeight(pgNum);
                        }
                        catch (PageNotFoundException e2)
                        {
                           logger.error("Error retrieving the dimensions of document {}", documentIdAndContent.getDocumentId());
                           loadedDocumentsSourceWidth = 0;
                           loadedDocumentsSourceHeight = 0;
                        }

                        //Once you use the Snow doc for text, we need a new RasterMaster for rasterize
                        textRaster = rm;
                        // applyRedactions below runs against this fresh RasterMaster, and rm is
                        // restored to the original before the page is converted.
                        rm = new RasterMaster();
                     }
                     else
                     {
                        // Plain streams are decoded into rm so its width, height and xdpi describe
                        // the source page.
                        rm.IMG_decompress_bitmap(dis, pgNum);
                        loadedDocumentXDPI = rm.getXdpi();
                        loadedDocumentsSourceWidth = rm.getWidth();
                        loadedDocumentsSourceHeight = rm.getHeight();
                        hasText = rm.IMGLOW_page_has_text(dis, pgNum);
                        text = rm.IMGLOW_extract_text(dis, pgNum);
                     }

                     //Text marked with %%SOTU is rendered again through the intermediate format
                     if (hasText && new String(text).contains("%%SOTU"))
                     {
                        // SnowDoc sources re-extract through a rendered image of the page; plain
                        // streams go through extractPageText with the source file type.
                        if (doc != null)
                           text = extractDocumentText(doc, pgNum, dis);
                        else
                           text = extractPageText(rm, pgNum, dis, fileType);
                     }

                     // Without redact, redactionsApplied is cleared so redaction layers are still
                     // handled in the annotation phase.
                     if (options.redact)
                     {
                        text = applyRedactions(rm, context, clientInstanceId, document, pageData, text);
                     }
                     else
                        redactionsApplied = false;

                     // Restores the RasterMaster that was set aside before the fresh one was
                     // created.
                     if (doc != null)
                     {
                        if(textRaster != null)
                           rm = textRaster;
                     }
                     // The text content is rendered as a document and its first page is kept as
                     // this page's bytes.
                     sourceBytes = convertToPdfPage(rm, text);
                  }
                  else
                  {
                     int[] err = new int[1];
                     // Type-59 pages that cannot be copied as they are are extracted as
                     // single-page bytes; a negative error code deletes the temp file and ends the
                     // assembly.
                     sourceBytes = rm.IMGLOW_extract_page(dis, pgNum, err);
                     if (err[0] < 0)
                     {
                        tempPdfOutputFile.delete();
                        throw new VirtualViewerAPIException("Error occurred while assembling document");
                     }
                  }

                  // Phase 3 - Draw Annotations - if any
                  rm.IMGLOW_get_fileinfo(new DataInputStream(new ByteArrayInputStream(sourceBytes)), 0);

                  // IMGLOW_get_fileinfo on the page bytes just above loads the page's width,
                  // height and dpi into rm, which the annotation sizing below reads.
                  AnnotationLayerList layerList = document.getLayers();
                  // Cropped pages never get annotations or redaction rectangles here.
                  if ((layerList.getLayerCount() > 0) && (options.redact || options.mergeTextAnnotations || options.mergeGraphicAnnotations) && !crop)
                  {
                     ExportInterface exporter = null;
                     ByteArrayOutputStream bos = new ByteArrayOutputStream();
                     // The Exporter is opened only for merging; with redact alone, exporter stays
                     // null and only redaction rectangles are collected.
                     if (options.mergeTextAnnotations || options.mergeGraphicAnnotations)
                     {
                        // Exporter output goes to bos and replaces sourceBytes once the exporter
                        // is closed.
                        DataInputStream sourceStream = new DataInputStream(new ByteArrayInputStream(sourceBytes));
                        exporter = new Exporter();

                        // A negative result from open abandons the whole assembly.
                        if (exporter.open(sourceStream, 1, bos) < 0)
                        {
                           bos.close();
                           tempPdfOutputFile.delete();
                           throw new VirtualViewerAPIException("Error occurred while assembling document");
                        }
                     }

                     // Layers are visited in list order, so annotation content is added to the
                     // page in that order.
                     for (int i = 0; i < layerList.getLayerCount(); i++)
                     {
                        AnnotationLayerInfo layer = layerList.getLayerAt(i);
                        String name = layer.getDisplayName();

                        // Display name first, annotation id as fallback, as in assembleTiff.
                        if (name == null || name.isEmpty())
                           name = layer.getAnnotationId();

                        //Redactions already burned into the page content are skipped
                        if (redactionsApplied && options.redact && name.startsWith(REDACTION_PREFIX))
                           continue;

                        //Check if the ann needs to be visible
                        if (layer.isVisible() || layer.isRedaction()) //Visible for display
                        {
                           // createAnnotation is called only when the page has data for this
                           // layer.
                           VirtualViewerSnowAnn ann = null;
                           AnnotationPageLayer p = pageData.getAnnotationPageForLayer(layer);
                           if (p != null)
                              ann = (VirtualViewerSnowAnn) p.createAnnotation(clientInstanceId, getProcessor(), context);

                           // An annotation with no graphic objects contributes nothing and is
                           // skipped.
                           if (ann != null && ann.ann_fcs != null)
                           {
                              //Clone the original annotation for non-destructive merge
                              VirtualViewerSnowAnn mergeAnn = VirtualViewerSnowAnn.createFromByteArray(ann.toByteArray());

                              //Filter the ann graphic types as per user input
                              if (!name.startsWith(REDACTION_PREFIX))
                              {
                                 if (!options.mergeTextAnnotations)
                                    mergeAnn.remove_text_objects();
                                 if (!options.mergeGraphicAnnotations)
                                    mergeAnn.remove_non_text_objects();
                              }
                              else if (!options.redact) //Retain redactions only if redact flag is true
                              {
                                 mergeAnn.remove_text_objects();
                                 mergeAnn.remove_non_text_objects();
                              }

                              //Get the target dimensions, where the annotation will be used
                              int targetXDPI = rm.getWidth();
                              // Despite their names, targetXDPI and targetYDPI hold the page width
                              // and height read from rm.
                              int targetYDPI = rm.getHeight();

                              // The page's rotation is passed into the PDF drawing so annotation
                              // content lines up with a rotated page.
                              int pageRotation = rm.IMGLOW_get_page_rotation(sourceBytes, 0);

                              // Annotations flagged isDaeja get a dpi derived from their size and
                              // the page size, and are sized to the page only when unsized; others
                              // are rescaled only when their aspect ratio differs from the page.
                              if (mergeAnn.isDaeja)
                              {
                                 updateAnnotationDpi(mergeAnn, targetXDPI, targetYDPI);
                                 mergeAnn.double_byte = false;
                                 if(mergeAnn.ann_width == 0 && mergeAnn.ann_height  == 0)
                                 {
                                    mergeAnn.SANN_set_size(targetXDPI, targetYDPI);
                                 }
                              }
                              else
                              {
                                 // resizeAnnotation receives the page width, the page height and
                                 // rm's xdpi.
                                 resizeAnnotation(mergeAnn, targetXDPI, targetYDPI, rm.getXdpi());
                              }

                              // Exact points are switched off and the crop covers the whole page
                              // before coordinates are read.
                              mergeAnn.ann_use_exact_points = false;
                              mergeAnn.SANN_set_croprect(0, 0, targetXDPI, targetYDPI);

                              //Get the PDF co-ordinates from the resized annotation
                              int pdfXDPI = (int) (((double)mergeAnn.ann_width / (double)mergeAnn.ann_dpi) * 72);
                              // Together with the line above, the annotation size is converted to
                              // points: 2550 pixels wide at 300 dpi gives 2550 / 300 * 72 = 612.
                              int pdfYDPI = (int) (((double)mergeAnn.ann_height / (double)mergeAnn.ann_dpi) * 72);

                              //Case 1: Redactions
                              if (options.redact && name.startsWith(REDACTION_PREFIX))
                              {
                                 // Each graphic object's rectangle becomes a PDF rectangle for
                                 // phase 4, and the annotation itself is kept so its redaction
                                 // annotations can be appended after the page is redacted.
                                 ANN_GRAPHIC_STRUCT temp = mergeAnn.ann_fcs;
                                 redactionsAnns.add(mergeAnn);
                                 while (temp != null)
                                 {
                                    // Object rectangles are converted with the annotation's own
                                    // height and dpi, not the page's.
                                    Rectangle2D.Double red = toPdfRectangle(temp.rc, mergeAnn.ann_height, mergeAnn.ann_dpi);
                                    redactionsRects.add(red);
                                    temp = temp.next;
                                 }
                              }
                              else //Case 2: Normal Annotations
                              {
                                 // Ordinary annotations are drawn only when the exporter exists;
                                 // SANN_output_pdf gets the point size, zero offsets and the page
                                 // rotation.
                                 if ((options.mergeTextAnnotations || options.mergeGraphicAnnotations) && exporter != null)
                                 {
                                    int[] err = new int[1];
                                    exporter.addContent(mergeAnn.SANN_output_pdf(pdfXDPI, pdfYDPI, 0, 0, pageRotation, err));
                                 }
                              }
                           }//IF there exists ann for given page, visible TRUE
                        }//IF Visible true
                     }//FOR iterate through all layers
                     // Closing the exporter finishes its output into bos, which then replaces
                     // sourceBytes.
                     if ((options.mergeTextAnnotations || options.mergeGraphicAnnotations) && exporter != null)
                     {
                        exporter.close();
                        sourceBytes = bos.toByteArray();
                     }
                     bos.close();
                  }//IF annCount > 0

                  // Phase 4 - If any redaction, redact on PDF location
                  if (!redactionsRects.isEmpty())
                  {
                     // The rectangles are copied into an array because the redaction calls take an
                     // array.
                     Rectangle2D.Double[] rects = new Rectangle2D.Double[redactionsRects.size()];
                     for(int i = 0; i < rects.length; i++)
                     {
                        rects[i] = redactionsRects.get(i);
                     }

                     // The page is redacted first; then each redaction annotation is appended to
                     // the already redacted bytes, one after another.
                     try (DataInputStream ds = new DataInputStream(new ByteArrayInputStream(sourceBytes))) {
                        sourceBytes = rm.IMGLOW_redact_page(ds, rects, 0, 0, new int[1]);
                     }
                     for (SnowAnn annToRedact : redactionsAnns)
                     {
                        sourceBytes = rm.IMGLOW_appendRedactionAnnots(new DataInputStream(new ByteArrayInputStream(sourceBytes)),  annToRedact, 0);
                     }
                     //Redactions over images require the page to be rasterized
                     if (rm.IMGLOW_rects_intersect_with_image_on_page(sourceBytes, rects))
                     {
                        // When a redaction covers an image, that image is only hidden by a raster
                        // pass, so the page is rasterized even without other adjustments.
                        doRasterize = true;
                     }
                  }

                  // Phase 5 - Conditionally rasterize
                  if (doRasterize)
                  {
                     //Calculate target output dimensions and scale down
                     RasterMaster image = new RasterMaster();
                     // The output dpi starts from rm and is replaced below. A non-59 page with a
                     // known source dpi keeps that dpi, for example 200; type-59 pages, type-82
                     // pages and a dpi of 0 fall back to the configured format-59 dpi.
                     int destDpix = rm.getXdpi();
                     int destDpiy = rm.getYdpi();

                     if(fileType != 59 && isPdfOutputRequired == false && loadedDocumentXDPI != 0)
                     {
                        destDpix = loadedDocumentXDPI;
                        destDpiy = loadedDocumentXDPI;
                     }

                     // For type-59 pages the configured dpi becomes the loaded dpi, so crop
                     // scaling below uses a ratio of 1.
                     if (fileType == 59 && isPdfOutputRequired == false)
                        loadedDocumentXDPI = config.getDpiForFormat(59);

                     if (destDpix == 0 || fileType == 59 || isPdfOutputRequired)
                        destDpix = config.getDpiForFormat(59);
                     if (destDpiy == 0 || fileType == 59 || isPdfOutputRequired)
                        destDpiy = config.getDpiForFormat(59);

                     // The page is always decoded at the configured format-59 dpi and 24 bits,
                     // whatever dpi the output uses.
                     int dpix = config.getDpiForFormat(59);

                     image.IMGLOW_set_pdf_input(dpix, 24);
                     DataInputStream stream = new DataInputStream(new ByteArrayInputStream(sourceBytes));

                     try
                     {
                        // The stream is closed even when decoding throws.
                        image.IMG_decompress_bitmap(stream, 0);
                     }
                     finally
                     {
                        if (stream != null)
                           stream.close();
                     }

                     // Invert, tone values, promotion, despeckle and anti-alias are applied to the
                     // decoded image before cropping and saving.
                     applyImageAdjustments(image, pageData);

                     //Set output dimensions of rasterized image
                     int destImageWidth = (int) (image.getWidth() * 72.0 / destDpix);
                     // Output size in points: an image 2550 pixels wide at a destination dpi of
                     // 300 gives 2550 * 72 / 300 = 612.
                     int destImageHeight = (int) (image.getHeight() * 72.0 / destDpiy);

                     //Crop
                     if (crop)
                     {
                        // Crop values are in source units and are scaled to the decoded image;
                        // when the source was loaded at the configured dpi both ratios are 1.
                        double xRatio = dpix * 1.0 / loadedDocumentXDPI;
                        double yRatio = dpix * 1.0 / loadedDocumentXDPI;

                        // Used only when no source dpi is known; the ratio is decoded size over
                        // source size.
                        double imWRatio = image.getWidth() / loadedDocumentsSourceWidth;
                        double imHRatio = image.getHeight() / loadedDocumentsSourceHeight;
                        int[] cropRect = pageData.getCropRect();

                        //If it is vector format, crop rectangle is calculated based on dpi and points
                        if(isPdfOutputRequired)
                        {
                           // Type-82 sources scale the crop by the dpi ratio, and the output size
                           // shrinks to the cropped area.
                           image.set_croprect((int)(cropRect[0] * xRatio), (int)(cropRect[1] * yRatio),  (int)(cropRect[2] * xRatio), (int)(cropRect[3] * yRatio));
                           destImageWidth = (int) (cropRect[2] * 72.0 * xRatio / destDpix);
                           destImageHeight = (int) (cropRect[3] * 72.0 * yRatio / destDpiy);
                        }
                        else if(loadedDocumentXDPI == 0)
                        {
                           // Without a source dpi the crop is scaled by image size over source
                           // size instead; both source sizes must then be nonzero.
                           image.set_croprect((int)(cropRect[0] * imWRatio), (int)(cropRect[1] * imHRatio), (int)(cropRect[2] * imWRatio), (int)(cropRect[3] * imHRatio));
                           destImageWidth = (int) (cropRect[2] * 72.0 * imWRatio / destDpix);
                           destImageHeight = (int) (cropRect[3] * 72.0 * imHRatio / destDpiy);
                        }
                        else
                        {
                           // Every other source also scales the crop by the dpi ratio.
                           image.set_croprect((int)(cropRect[0] * xRatio), (int)(cropRect[1] * yRatio), (int)(cropRect[2] * xRatio), (int)(cropRect[3] * yRatio));
                           destImageWidth = (int) (cropRect[2] * 72.0 * xRatio / destDpix);
                           destImageHeight = (int) (cropRect[3] * 72.0 * yRatio / destDpiy);
                        }
                     }
                     else
                     {
                        // Without a crop the whole decoded image is kept.
                        image.set_croprect(0, 0, image.getWidth(), image.getHeight());
                     }

                     // The page is saved at the computed point size as a single page in format 59,
                     // replacing the previous page bytes.
                     image.IMGLOW_set_pdf_output(destImageWidth, destImageHeight);
                     sourceBytes = image.IMG_save_bitmap(59);
                  }//IF doRasterize is TRUE

                  // Phase 6 - Add Watermark - if any
                  if (options.addWatermarks)
                  {
                     // Called for every rendered page while addWatermarks is set; pages with no
                     // rules on them come back unchanged from applyWatermarks.
                     sourceBytes = applyWatermarks(rm, document, 59, sourceBytes, pageNum);
                  }
                  
                  // Phase 7 - Rotate - if any
                  if (rotateAngle != 0)
                  {
                     rotateAngle = rotateAngle / 100;
                     // The stored angle is divided by 100 before rotating, so 9000 turns the page
                     // by 90.
                     sourceBytes = rm.IMGLOW_rotate_page(sourceBytes, rotateAngle, 0);
                  }

                  // Phase 8 - Add the final-PDF to main container
                  rm.IMGLOW_append_page(tempPdfOutputFileName, sourceBytes, 59);
               }//ELSE Optimize
            }//ELSE Optimize
         }//FOR each document page

         //IF there are any pending optimization pageNums
         if (!sequenceList.isEmpty() && sequenceStream != null) //Optimization is disturbed
         {
            //We've got a pending optimization pageNums so while changing documents, we have to append those
            DataInputStream stream = sequenceStream; //use original stream always
            //Extract pending pages from a single stream
            appendPagesByIndex(rm, stream, sequenceList, tempPdfOutputFileName);
            // The final pending run is always copied from sequenceStream, since no later page can
            // have changed the stream.
            sequenceList.clear(); //clear pending pages in warehouse
         }
         //Ascii Overlay Layers
         if (options.appendPages && document.ensureNotes().getNoteCount() > 0)
         {
            DataInputStream dis;
            // The notes are written as text titled with the document's display name, encoded as
            // UTF-8 and paged by RasterMaster using the fixed ASCII layout set just below.
            String layer = document.ensureNotes().toText(document.getDisplayName());
            byte[] bytes = layer.getBytes("UTF-8");
            dis = new DataInputStream(new ByteArrayInputStream(bytes));
            //Create new PDF with max size ASCII Parameters
            rm.IMGLOW_set_ascii_attributes(200, 200, 1000, 1000, 750, 750, 8, 8500, 11000, -1, 80, 60, false, false, "TimesRoman", 0, 0.0);

            //Append AsciiOverlay pages 
            int totPages = rm.IMGLOW_get_pages(dis);
            // Each notes page is decoded through extractPageText with type 38, rendered into a PDF
            // page and appended after the document pages.
            for (int j = 0; j < totPages; j++)
            {
               byte[] asciiPdfBytes = extractPageText(rm, j, dis, 38);
               asciiPdfBytes = convertToPdfPage(rm, asciiPdfBytes);

               rm.IMGLOW_append_page(tempPdfOutputFileName, asciiPdfBytes, 59);
            }
         }//IF appendPages==true
      }
      catch (IOException e)
      {
         // IO errors anywhere in the page loop or the notes step are wrapped in a
         // VirtualViewerAPIException; earlier failures in the loop delete the temp file before
         // throwing.
         throw new VirtualViewerAPIException("Error occurred while assembling document", e); 
      }

      // Read the bytes from file and return
      long timeEnd = System.currentTimeMillis();
      // The logged time covers the page loop and notes, not reading the file back.
      long time = timeEnd - timeStart;
      logger.debug("Assemble {} Document to PDF took {} milliseconds", document.getDocumentId(), time);

      byte[] pdfBytes;
      try
      {
         // The temp file is read back whole and stays on disk inside the ContentFile for the
         // caller to delete.
         pdfBytes = ClientServerIO.getFileBytes(tempPdfOutputFile);
      }
      catch (IOException e)
      {
         throw new VirtualViewerAPIException(e.getMessage());
      }

      return new ContentFile(tempPdfOutputFile, pdfBytes, 59, document.getDocumentId());
   }

   /**
    * Derives a dpi at which the annotation's size fits the target page. With an annotation of 1700
    * by 2200 and a target of 612 by 792, 72 * 2200 / 792 = 200 and 72 * 1700 / 612 = 200 agree, so
    * ann_dpi becomes 200.
    */
   private void updateAnnotationDpi(VirtualViewerSnowAnn ann, int targetWidth, int targetHeight)
   {
      float dpiFromHeight = (float)(72 * ann.ann_height/(1.0 * targetHeight));
      float dpiFromWidth = (float)(72 * ann.ann_width/( 1.0 * targetHeight));
      float dpiFromHeightW = (float)(72 * ann.ann_height/(1.0 * targetWidth));
      float dpiFromWidthW = (float)(72 * ann.ann_width/( 1.0 * targetWidth));

      float targetDpi = 0.0f;
      // Candidates are compared as truncated integers; the second test compares the width
      // candidate divided by the target height against the height candidate divided by the target
      // width.
      if((int)dpiFromHeight == (int)dpiFromWidthW)
         targetDpi = (int)dpiFromHeight;
      else if ((int)dpiFromWidth == (int)dpiFromHeightW)
         targetDpi = (int)dpiFromWidth;

      // When no pair agrees, or the result is 0, ann_dpi is left as it was.
      if(targetDpi > 0.0)
         ann.ann_dpi = (int)targetDpi;
   }

   /**
    * Resizes the annotation only when its aspect ratio differs from the target's by more than
    * 0.005; matching shapes are left alone.
    */
   private void resizeAnnotation(VirtualViewerSnowAnn mergeAnn, int targetWidth, int targetHeight, int targetXDPI)
   {
      double annratio = mergeAnn.ann_width*1.0/mergeAnn.ann_height;
      double targetRatio = (1.0*targetWidth)/targetHeight;
      // A 1700 by 2200 annotation on a 612 by 792 page has equal ratios and is untouched, while a
      // 2200 by 1700 annotation on that page is resized.
      if (Math.abs(annratio-targetRatio) > 0.005)
      {
         //we need to recalc what the annotation dimensions should be in the merged annotation based on our dpi
         if(targetXDPI == 0) 
            targetXDPI = 72;
         // New size is target size times ann_dpi over the target xdpi: 612 by 792 at xdpi 72 with
         // ann_dpi 200 gives 1700 by 2200. An xdpi of 0 is treated as 72.
         int annWidth  = (int)(1.0 * targetWidth * mergeAnn.ann_dpi  /  targetXDPI);
         int annHeight = (int)(1.0 * targetHeight * mergeAnn.ann_dpi  / targetXDPI);
         mergeAnn.SANN_set_size(annWidth, annHeight);
      }
   }

   /**
    * The list must not be empty, since its first element is read unconditionally; both callers
    * check this first.
    */
   private void appendPagesByIndex(RasterMaster rm, DataInputStream stream, List<Integer> indexes, String tempFile)
   {
      int pgIdx = 0;
      // Builds a comma list of 1-based page numbers, so indexes [0, 1, 4] become "1,2,5", and
      // extracts them in one call.
      StringBuilder sequence = new StringBuilder((indexes.get(0) + 1) + ""); //convert 0-based index to 1-based
      while (++pgIdx < indexes.size())
      {
         int pageNum = indexes.get(pgIdx);
         sequence.append("," + (pageNum + 1)); //convert 0-based index to 1-based
      }
      byte[] sourceBytes = rm.IMGLOW_extract_page(stream, sequence.toString(), new int[1]);
      // The extracted pages are appended as one block in format 59.
      rm.IMGLOW_append_page(tempFile, sourceBytes, 59);
   }

   /**
    * Renders the given bytes as a format-59 document, then extracts its first page so only a
    * single page is appended by the caller.
    */
   private byte[] convertToPdfPage(RasterMaster rm, byte[] text)
   {
      //Render page to PDF
      byte[] sourceBytes = rm.IMG_save_document(text, 59);

      //Extract the rendered page
      return rm.IMGLOW_extract_page(new DataInputStream(new ByteArrayInputStream(sourceBytes)), 0, new int[1]);
   }

   /**
    * Burns every redaction layer of the page into imageBytes, whether visible or not. Layers whose
    * name starts with the prefix but have no data for this page are skipped.
    */
   private byte[] applyRedactions(RasterMaster rm, Object context, String clientInstanceId, AnnotationDocument document, BasePageData pageData, byte[] imageBytes) throws VirtualViewerAPIException
   {
      AnnotationLayerList layerList = document.getLayers();
      for (int i = 0; i < layerList.getLayerCount(); i++)
      {
         AnnotationLayerInfo layer = layerList.getLayerAt(i);
         String name = layer.getDisplayName();

         if (name == null || name.isEmpty())
            name = layer.getAnnotationId();

         //Apply Redactions
         if (name.startsWith(REDACTION_PREFIX))
         {
            // Only layers matched by display name, or by annotation id when the display name is
            // empty, reach this point.
            VirtualViewerSnowAnn redaction = null;
            AnnotationPageLayer p = pageData.getAnnotationPageForLayer(layer);
            if (p != null)
            {
               redaction = (VirtualViewerSnowAnn) p.createAnnotation(clientInstanceId, getProcessor(), context);
            }
            else
            {
               continue;
            }
            // Redactions with no graphic objects leave the bytes unchanged.
            if (redaction != null && redaction.ann_fcs != null)
            {
               int[] errCode = new int[1];
               redaction.SANN_set_croprect(0, 0, rm.getWidth(), rm.getHeight());
               // The colour is packed as red + green * 256 + blue * 65536; pure red gives 255 and
               // pure blue gives 16711680. Each redaction's output feeds the next one.
               imageBytes = rm.IMGLOW_redact_ann(imageBytes, redaction, redaction.ann_fred +
                        (redaction.ann_fgreen << 8) + (redaction.ann_fblue << 16), errCode);
            }
         }
      }

      // With no matching layers the input comes back as it was.
      return imageBytes;
   }

   /**
    * Renders one page of dis into a temporary image using the configured decode settings for type,
    * saves it in format 9 at its size in points, and extracts text from that image through rm.
    */
   private byte[] extractPageText(RasterMaster rm, int pgNum, DataInputStream dis, int type)
   {
      RasterMaster image = new RasterMaster();
      ConversionOptions config = getConversionOptions();
      setDocumentInput(image, config, type);
      image.IMG_decompress_bitmap(dis, pgNum);

      // Output size in points: 1700 pixels at 200 dpi gives 1700 * 72 / 200 = 612.
      image.IMGLOW_set_pdf_output((int) (image.getWidth() * 72.0 / image.getXdpi()), (int) (image.getHeight() * 72.0 / image.getYdpi()));
      byte[] imageBytes = image.IMG_save_bitmap(9);
      imageBytes = rm.IMGLOW_extract_text(new DataInputStream(new ByteArrayInputStream(imageBytes)), 0);
      return imageBytes;
   }

   /**
    * SnowDoc counterpart of extractPageText: the page is rendered to format 9 by the SnowDoc and
    * text is extracted from that image; dis is not read.
    */
   private byte[] extractDocumentText(SnowDoc doc, int pgNum, DataInputStream dis) throws VirtualViewerAPIException
   {
      byte[] imageBytes;
      RasterMaster image = new RasterMaster();
      imageBytes = null;
      try
      {
         // A rendering failure aborts the assembly instead of falling back to the original text.
         imageBytes = doc.generateImage(9, pgNum);
      }
      catch (SnowException e)
      {
         logger.error("Error converting document to intermediate format during assemble");
         throw new VirtualViewerAPIException("Error occurred while assembling document", e);
      }
      imageBytes = image.IMGLOW_extract_text(new DataInputStream(new ByteArrayInputStream(imageBytes)), 0);
      return imageBytes;
   }

   /**
    * Gets the ContentHandler instance from the retrieval processor
    * 
    * @return the appropriate ContentHandler
    */
   private ContentHandler getContentHandler() throws VirtualViewerAPIException
   {
      // A new lookup on every call, so the handler follows whatever processor the session maps to
      // at that moment.
      VirtualViewerRetrievalProcessor vvrp = getProcessor();
      return vvrp.getContentHandler();
   }

   /**
    * Gets the retrieval processor for this session
    * 
    * @return the retrieval processor
    */
   private VirtualViewerRetrievalProcessor getProcessor() throws VirtualViewerAPIException
   {
      // sessionCacheIds must already hold this session id; the mapped value, not sessionId itself,
      // selects the processor.
      return VirtualViewerRetrievalProcessor.getProcessor(sessionCacheIds.get(sessionId));
   }

   /**
    * Gets the ConversionOptions for this session
    * 
    * @return the ConversionOptions
    */
   private ConversionOptions getConversionOptions()
   {
      // Looked up again on every call, so a changed registry entry is seen by the next assembly
      // step.
      return ContentRegistry.lookup(sessionCacheIds.get(sessionId));
   }
   
   /**
    * Create a temporary file, in the configured temp directory when it exists.
    * 
    * @param prefix
    *           for the temporary file
    * @param suffix
    *           for the temporary file
    * @return the generated File
    * @throws VirtualViewerAPIException
    */
   private File createTempFile(String prefix, String suffix) throws VirtualViewerAPIException
   {
      // An error is logged on every call where no temp directory is configured or the configured
      // one is missing, even though the call then falls back to the system default.
      File tempDir = null;
      if (ServerSettings.getTempDir() != null)
      {
         tempDir = new File(ServerSettings.getTempDir());
         if (!tempDir.exists())
         {
            logger.error("The directory configured by the 'tmpDir' param, '{}', does not exist. The server will use the default temp directory as assigned by the OS.", ServerSettings.getTempDir());
         }
      }
      else
      {
         logger.error("There is no temp directory configured in web.xml under the init-param 'tmpDir'. The server will use the default temp directory as assigned by the OS.");
      }

      File tempFile;
      // The system default temp directory is used when none is configured or the configured one
      // does not exist.
      if (tempDir == null || !tempDir.exists())
      {
         try
         {
            tempFile = File.createTempFile(prefix, suffix);
         }
         catch (IOException e)
         {
            throw new VirtualViewerAPIException("Configuration: Unable to create temp file.", e);
         }
      }
      else
      {
         try
         {
            tempFile = File.createTempFile(prefix, suffix, tempDir);
         }
         catch (IOException e)
         {
            throw new VirtualViewerAPIException("Configuration: Unable to create temp file at " + tempDir + " : " + e.getMessage());
         }
      }
      return tempFile;
   }
   
   /**
    * Writes starting at offset 0 of data and returns the length written; an undersized buffer can
    * surface as ArrayIndexOutOfBoundsException, which the callers catch to grow the buffer.
    */
   private static int writeAnnotationPages(SnowAnn ann, byte[] data)
   {
      return ann.SANN_write_ann_pages(data, 0, null);
   }

   /**
    * Returns false as soon as any redaction layer has a permission level below 40, which keeps
    * assembleDocument off the vector route. Otherwise the server's extract-PDF-pages setting or
    * the session's vector-PDF option decides.
    */
   private boolean needsRasterization(AnnotationDocument document) 
   {
      AnnotationLayerList list = document.getLayers();
      for (int i=0; i<list.getLayerCount(); i++)
      {
         AnnotationLayerInfo alayer = list.getLayerAt(i);
         // Layers are checked in order, and the first match ends the loop.
         if (alayer.isRedaction() && alayer.getPermissionLevel() < 40)
            return false;
      }
      
      ConversionOptions options = getConversionOptions();
      return config.isExtractPdfPages() || options.isVectorPdf();
   }

   /**
    * Unlike the save and email paths, optimize and baseDpi come from the caller, so this is the
    * path where assignedOutputDpi can replace the configured dpi.
    */
   @Override
   public ContentHandlerResult sendDocument(AnnotationDocument document, String clientInstanceId, ContentOptions options, Object context, boolean optimize, int baseDpi)
            throws VirtualViewerAPIException
   {
      // outputFormat is forced to -1, so the source format or the pass-through export applies. The
      // temp file is deleted once the contentHandler has the bytes or has failed, and an IOException
      // yields null.
      ContentHandler contentHandler = getContentHandler();
      options.outputFormat = -1;
      ContentFile cf = null;
      try
      {
         // Assembly runs with the forced output format, so nothing is converted unless content
         // changes or merge, redact, watermark or notes options require it.
         cf = assembleDocument(document, clientInstanceId, options, context, optimize, baseDpi);
         ContentHandlerInput input = new ContentHandlerInput(document.getDocumentId(), clientInstanceId, context);
         // Only the text-merge flag is passed on as the merge setting.
         input.setMergeAnnotations(options.mergeTextAnnotations);
         input.setDocumentContent(cf.getData());
         input.setDocumentFormat(cf.getType());
         // The handler's result is returned straight away, and the finally block still deletes the
         // temp file.
         return contentHandler.sendDocumentContent(input);
      }
      catch (IOException e1)
      {
         logger.error("sendDocument exception", e1);
      }
      finally
      {
         if (cf != null)
         {
            cf.deleteFile();
         }
      }

      return null;
   }
   
   @Override
   public ContentHandlerResult uploadDocument(Object context, Object upload, String clientInstanceId, String documentId, byte[] content)
            throws VirtualViewerAPIException
   {
      // Unlike the other actions, nothing is assembled or checked; the given id and bytes go to
      // createDocument as they are.
      ContentHandler contentHandler = getContentHandler();
      ContentHandlerInput input = new ContentHandlerInput(documentId, clientInstanceId, context);
      // The bytes are handed to the contentHandler unchanged.
      input.setDocumentContent(content);

      return contentHandler.createDocument(input);
   }

   @Override
   public void deleteLayer(String documentId, String layerId, String clientInstanceId, Object context) throws VirtualViewerAPIException
   {
      // Only the layer id is set; the handler decides what deleting it removes.
      ContentHandler contentHandler = getContentHandler();
      ContentHandlerInput input = new ContentHandlerInput(documentId, clientInstanceId, context);
      input.setAnnotationId(layerId);
      contentHandler.deleteAnnotation(input);
   }

   @Override
   public void renameLayer(String documentId, String layerId, String newLayerId, String clientInstanceId, Object context) throws VirtualViewerAPIException
   {
      ContentHandler contentHandler = getContentHandler();
      ContentHandlerInput input = new ContentHandlerInput(documentId, clientInstanceId, context);
      input.setAnnotationId(layerId);
      // The existing layer's content and properties are read first. If the layer exists,
      // deleteLayer is called with the current layer id, and then the content is written
      // under the new id.
      ContentHandlerResult results = contentHandler.getAnnotationContent(input);
      if (results != null)
      {            
         // The content and properties read here are saved unchanged under the new id.
         byte[] annotationBytes = results.getAnnotationContent();
         Hashtable properties = results.getAnnotationProperties();
         // The old layer is deleted before the new one is saved, so if saveAnnotationContent
         // throws, neither id holds the layer afterwards.
         this.deleteLayer(documentId, layerId, clientInstanceId, context);
         
         // The handler is looked up again after the delete, and a fresh input is built so no
         // fields from the read request carry over.
         contentHandler = getContentHandler();
         input = new ContentHandlerInput(documentId, clientInstanceId, context);
         input.setAnnotationId(newLayerId);
         input.setAnnotationContent(annotationBytes);
         input.setAnnotationProperties(properties);
         
         contentHandler.saveAnnotationContent(input);
      }
      else
      {
         logger.info("Layer does not exist on server, nothing to rename");
      }
   }

   /**
    * Unlike save and send, an IOException here returns an empty array, not null.
    */
   @Override
   public byte[] exportDocument(String clientInstanceId, AnnotationDocument document, ContentOptions options, Object context)
            throws VirtualViewerAPIException
   {
      try
      {
         ContentFile contentFile = assembleDocument(document, clientInstanceId, options, context, true, 300);
         byte[] content = contentFile.getData();
         // The temp file is deleted after the bytes are read, but only on success; an exception
         // thrown after assembly skips this line.
         contentFile.deleteFile();
         return content;
      }
      catch (IOException e)
      {
         logger.error("getExportedDocument exception", e);
      }

      return new byte[] {};
   }

   /**
    * Draws every watermark rule for pageNum onto imageBytes in outputFormat, one rule after
    * another, and returns the result; pages without rules come back unchanged.
    */
   private static byte[] applyWatermarks(RasterMaster rm, AnnotationDocument document, int outputFormat, byte[] imageBytes, int pageNum)
   {
      List<Watermark> rules = document.getWatermarks().getWatermarksOnPage(pageNum);
      // When rm has no xdpi the bytes are probed for file info, and 72 is used if that also yields
      // 0.
      int dpi = rm.getXdpi(); 
      if(dpi == 0) //if dpi is zero, perform getFileInfo
      {
         rm.IMGLOW_get_fileinfo(new DataInputStream(new ByteArrayInputStream(imageBytes)), 0);
         dpi = rm.getXdpi();
         if (dpi == 0)
            dpi = 72;
      }

      BasePageData page = document.getPage(pageNum);
      int width = rm.getWidth();
      int height = rm.getHeight();
      // A cropped page sizes its watermarks from the crop width and height instead of the whole
      // image.
      if (page.hasCropRect())
      {
         int[] rect = page.getCropRect();
         width = rect[2];
         height = rect[3];
      }
      
      if (!rules.isEmpty())
      {
         for (Watermark wm : rules)
         {
            // The text is filled in with the document page index as given, not a 1-based number,
            // plus the page count and the display name.
            String display = wm.formatText(Integer.valueOf(pageNum), Integer.valueOf(document.size()), document.getDisplayName());

            // Point size is derived from the page size in pixels and the dpi found above.
            int size = wm.getPointSize(width, height, dpi);
            boolean transparency = wm.isTransparency();
            int direction = wm.getDirection();
            int vert = wm.getVertical();
            // Each call returns new bytes that feed the next rule, so later rules are drawn over
            // earlier ones.
            imageBytes = rm.IMG_add_watermark(imageBytes, 0, outputFormat, display, wm.getFont(), size, vert, direction, 0, transparency);

         }
      }

      return imageBytes;
   }
   
   private DocumentIdAndContent getDocumentIdAndContent(String clientInstanceId, ServerReferencePageData spData, Object context) throws VirtualViewerAPIException
   {
      // The page index is boxed for resolveDocument, which returns the content holding that page
      // of the referenced document.
      return getProcessor().resolveDocument(clientInstanceId, spData.getDocumentId(), Integer.valueOf(spData.getPageIndex()), context);
   }

   /**
    * Assembles with optimize true and dpi 300, names the attachment from the display name and the
    * resolved output format's extension, and sends it with the server's email settings. The temp
    * file is removed whether sending succeeds or fails.
    */
   @Override
   public ContentHandlerResult emailDocument(AnnotationDocument document, String clientInstanceId, ContentOptions options, EmailSettings emailRecord, Object context) throws VirtualViewerAPIException
   {
      ContentFile contentFile = null;
      try
      {
         // assembleDocument may overwrite options.outputFormat, and that resolved value picks the
         // extension below.
         contentFile = assembleDocument(document, clientInstanceId, options, context, true, 300);
         String outputExtension = "";
         // On the pass-through route options.outputFormat stays -1, so the extension is empty and
         // the display name is used as it is.
         if (options.outputFormat != -1)
         {
            outputExtension = FormatHash.getInstance().getFormat(options.outputFormat).getExtension();
         }
         String fileName = document.getDisplayName();
         // A display name starting with VirtualDocument: is replaced by a fixed name; with an
         // empty extension that name is "VirtualDocument." with a trailing dot.
         if(document.getDisplayName().startsWith("VirtualDocument:"))
         {
            fileName = "VirtualDocument."+outputExtension;
         } 
         // The extension is appended only when the name does not already end with it, ignoring
         // case, so report.PDF with extension pdf stays unchanged while report becomes report.pdf.
         if ((!outputExtension.isEmpty()) && (!fileName.toUpperCase().endsWith("." + outputExtension.toUpperCase())))
         {
            fileName = fileName + "." + outputExtension;
         }
         // An IOException is logged and yields null; VirtualViewerAPIException from assembly or
         // the sender propagates.
         return emailSender.sendEmail(contentFile, fileName, config.getEmailSettings(), emailRecord);
      }
      catch (IOException e)
      {
         logger.error("handleEmailDocument exception", e);
      }
      finally
      {
         // the assembled temp file is only needed while the mail is sent
         if (contentFile != null)
         {
            contentFile.deleteFile();
         }
      }
      return null;
   }

}
