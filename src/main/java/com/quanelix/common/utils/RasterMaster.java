package com.quanelix.common.utils;

import Snow.SNBD_SEARCH_RESULT;
import Snow.SnowAnn;
import Snow.Snowbnd;

import com.quanelix.contenthandler.VirtualViewerAPIException;

import java.awt.Container;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/**
 * This class provides access to the Quanelix imaging library JNI through the
 * JNI abstraction object Snow.Snowbnd. The documentation in this class is
 * largely boilerplate from the C API.
 */
public class RasterMaster {
	/**
	 * Every method in this class reads or changes the state of this single wrapped Snowbnd,
	 * including the image held in memory. Two RasterMaster objects never share that state.
	 */
	private Snowbnd snowbnd = new Snowbnd();
	/**
	 * Uses SnowLoggerFactory, so the per-thread logging override flag also applies to messages
	 * logged here.
	 */
	private Logger logger=SnowLoggerFactory.getLogger(RasterMaster.class);

	/**
	 * Get the JNI.Snowbnd object for this RasterMaster.
	 * 
	 * @return object that communicates to the C Library
	 */
	public Snowbnd getSnowbndObject() {
		return snowbnd;
	}

	/**
	 * Convenience method to verify context menu option.
	 *
	 * @param format
	 *            the file format to check
	 * @return true if format is one that can be edited in-place (docable)
	 */
	public boolean isFormatSnowDocable(int format) {
		// Only these four format codes return true. Every other value returns false, including
		// negatives and zero.
		switch (format) {
		case 86:
		case 93:
		case 95:
		case 100:
			return true;
		default:
			return false;
		}
	}

	/****************************************************************************
	 * Get the size of the raster image data associated with the Snowbnd object in memory (in bytes).
	 * @return the size in bytes of the image
	 *****************************************************************************/
	public int getSize() {
		// Reads the header field straight from the wrapped object's bitmap data. The value
		// describes whatever image was loaded most recently.
		return snowbnd.dis_dib.header.biSizeImage;
	}

	/**
	 * Writes the public field on the wrapped object directly; there is no setter call and no check
	 * on the value.
	 */
	public void setAlias(int alias) {
		snowbnd.alias=alias;
	}

	/**
	 * Writes the public field on the wrapped object directly.
	 */
	public void setDecompVect(boolean decompVect) {
		snowbnd.decomp_vect=decompVect;
	}

	/**
	 * Writes the public field on the wrapped object directly.
	 */
	public void setPrintStack(boolean printStack) {
		snowbnd.PrintStack=printStack;
	}

	/**
	 * Save the image in memory to a memory buffer in the given output format.
	 * The buffer is trimmed to the size reported by the library.
	 * 
	 * @param compressType
	 *            int defining the Output file format
	 * @return the saved image bytes
	 */
	public byte[] IMG_save_bitmap(int compressType) {
		// Single-element out parameter: the library writes the saved length into pc[0].
		int[] pc = new int[1];
		// The two -1 arguments are passed through unchanged on every call.
		byte[] snow_buff = snowbnd.IMG_save_bitmap(-1,-1,compressType, pc);
		// The buffer is trimmed only when the reported length is zero or more. If the length is
		// negative, the buffer comes back exactly as the library returned it.
		if (pc[0] >= 0)
			snow_buff=ImageUtils.trimBytes(snow_buff,pc[0]);
		return snow_buff;
	}

	/**
	 * Delegates to the wrapped <code>Snowbnd</code> object's hashCode.
	 * 
	 * @return an integer that is a hash for this <code>Snowbnd</code>
	 */
	@Override
	public int hashCode() {
		// Hashes the wrapped Snowbnd, so two wrappers around the same Snowbnd hash alike.
		return snowbnd.hashCode();
	}

	/**
	 * Delegates to the wrapped <code>Snowbnd</code> object's equals.
	 * 
	 * @param s
	 *            the RasterMaster whose wrapped <code>Snowbnd</code> is compared with this
	 *            one's.
	 * 
	 * @return <code>true</code> if the wrapped <code>Snowbnd</code> considers
	 *         the other one equal.
	 */
	@Override
	public boolean equals(Object s) {
		// Wrappers are equal when their wrapped Snowbnds are, matching hashCode.
		return s instanceof RasterMaster && snowbnd.equals(((RasterMaster) s).snowbnd);
	}

	/**
	 * void IMG_setframe( Canvas cs );
	 *
	 * Set the top level frame handle for callbacks to prevent GUI Freeze
	 *
	 *
	 * @param cs
	 *            walk up the heirarchy to find the top level frame
	 * 
	 */
	public void setFrame(Container cs) {
		snowbnd.setFrame(cs);
	}

	/**
	 * int IMG_decompress_bitmap ( String pfilename,int page ) ;
	 *
	 * Read the file specified by pfilename into memory. Specifies the type of
	 * decompression used by the Snowbnd, based on the input file type.
	 * 
	 * @param pfilename
	 *            full path rooted File or path relative to Canvas URL
	 * @param pageToDecomp
	 *            required input file page index (starts from 1)
	 * @return 0 if image is read, otherwise returns an error
	 */
	public int IMG_decompress_bitmap(String pfilename, int pageToDecomp) {
		return snowbnd.IMG_decompress_bitmap(pfilename, pageToDecomp);
	}

	/**
	 * A method that returns a String representation
	 * 
	 * @return a String representing the wrapped <code>Snowbnd</code> object.
	 */
	@Override
	public String toString() {
		return snowbnd.toString();
	}

	/**
	 * int IMG_save_bitmap ( String pfilename,int compressType );
	 *
	 * Save the image in memory to a file specified by pfilename.
	 * 
	 * @param pfilename
	 *            full path rooted File or path relative to Canvas URL
	 * @param compressType
	 *            int defining the Output file format
	 * @return 0 if file is created, otherwise returns an error
	 */

	public int IMG_save_bitmap(String pfilename, int compressType) {
		return snowbnd.IMG_save_bitmap(pfilename, compressType);
	}

	/**
	 * int IMG_decompress_bitmap(DataInputStream inStream,int pageToDecomp);
	 *
	 * Read the specified memory image into memory. Specifies the type of
	 * decompression used by the Snowbnd, based on the input file type.
	 * 
	 * @param inStream
	 *            input stream of the file
	 * @param pageToDecomp
	 *            required input file page index (starts from 1)
	 * @return 0 if file is loaded with no error, otherwise returns an error
	 */
	public int IMG_decompress_bitmap(DataInputStream inStream, int pageToDecomp) {
		return snowbnd.IMG_decompress_bitmap(inStream, pageToDecomp);
	}

	/**
	 * public int width
	 *
	 * The image width in pixels of the current raster image in memory. All
	 * connections to the SNAPI library MUST exist before this value can be
	 * retrieved
	 *
	 * Read only
	 */
	public int getWidth() {
		return snowbnd.getWidth();
	}

	/**
	 * X counterpart of getCropboxY, read from the image currently in memory.
	 */
	public double getCropboxX() {
		return snowbnd.getCropboxX();
	}

	/**
	 * public double getCropboxY
	 *
	 * The image crop box y value of the current raster image in memory. All
	 * connections to the SNAPI library MUST exist before this value can be
	 * retrieved
	 *
	 * Read only
	 */
	public double getCropboxY() {
		return snowbnd.getCropboxY();
	}

	/**
	 * public int height
	 *
	 * The image height (scanlines) in pixels of the current raster image in
	 * memory. All connections to the SNAPI library MUST exist before this value
	 * can be retrieved
	 *
	 * Read only
	 */
	public int getHeight() {
		return snowbnd.getHeight();
	}

	/**
	 * public int getXDpi
	 *
	 * The horizontal scalar dimension of the image of the image in pixels of
	 * the current raster image in memory. All connections to the SNAPI library
	 * MUST exist before this value can be retrieved
	 *
	 * @return <i>integer</i> The horizontal dimension of the image in
	 *         pixels/inch
	 */
	public int getXdpi() {
		return snowbnd.getXdpi();
	}

	/**
	 * public int getYDpi
	 *
	 * The vertical scalar dimension of the image of the image in pixels of the
	 * current raster image in memory. All connections to the SNAPI library MUST
	 * exist before this value can be retrieved
	 *
	 * @return <i>integer</i> The vertical dimension of the image in pixels/inch
	 */
	public int getYdpi() {
		return snowbnd.getYdpi();
	}

	/**
	 * public int setYDpi(int dpi)
	 *
	 * Sets the vertical dpi of the current raster image in memory.
	 *
	 * @param dpi
	 *            INT Used to set the Y DPI Setting in the Dib
	 *
	 */
	public int setYdpi(int dpi) {
		return snowbnd.setYdpi(dpi);
	}

	/**
	 * public int bitsperpixel
	 *
	 * The readonly value of how many bits are used as the image color depth of
	 * the current raster image in memory. All connections to the SNAPI library
	 * MUST exist before this value can be retrieved
	 *
	 * @return depth of the bitmap in memory 1,4,8,24,32
	 */
	public int getBitsPerPixel() {
		return snowbnd.getBitsPerPixel();
	}

	/**
	 *  void set_croprect(int x,int y,int w,int h);
	 *
	 * Sets a crop rectangle for the current bitmap
	 */
	public void set_croprect(int x, int y, int w, int h) {
		// Forwards all four values as given; this method does not check them against the image
		// size.
		snowbnd.set_croprect(x, y, w, h);
	}

	/**
	 * String[] IMGLOW_get_dwg_layers
	 *
	 * Call IMGLOW_get_dwg_layers to request an array of layer names for the current vector input file
	 */
	public String[] IMGLOW_get_dwg_layers(byte[] ibuff, int[] sizeInfo) {
		return 	snowbnd.IMGLOW_get_dwg_layers( ibuff,sizeInfo);
	}

	/**
	 * byte[] IMG_dwg_to_svg_mem
	 *
	 * Convert the vector input file to svg output in memory.
	 */
	public byte[] IMG_dwg_to_svg_mem(byte[] inBufferPtr,int[] dwg_info,int[] SvgOutPtr,int[] areas,int desired_page) {
		return snowbnd.IMG_dwg_to_svg_mem(inBufferPtr,dwg_info,SvgOutPtr,areas,desired_page);
	}

	/**
	 * int IMGLOW_set_dwg_path
	 *
	 * Call IMGLOW_set_dwg_path to reference a set of dwg XREF files to be overlayed with the current vector input
	 * file.
	 *
	 */
	public int IMGLOW_set_dwg_path(String st) {
		return snowbnd.IMGLOW_set_dwg_path( st);
	}

	/**
	 * int getUtf8Mode
	 *
	 * @return the current UTF-8 mode of the library
	 */
	public int getUtf8Mode() {
		return snowbnd.getUtf8Mode();
	}

	/**
	 * int IMG_window_level
	 *
	 * Call IMG_window_level to change the width and level of the current image
	 *
	 */
	public int IMG_window_level(int width, int level, int inv_graph) {
		return snowbnd.IMG_window_level( width,  level, inv_graph);
	}

	/**
	 * int IMG_invert_bitmap
	 *
	 * Call IMG_invert_bitmap to invert the current image
	 *
	 */
	public int IMG_invert_bitmap() {
		return snowbnd.IMG_invert_bitmap();
	}

	/**
	 * int IMG_flip_bitmapx
	 *
	 * Call IMG_flip_bitmapx to flip the bitmap around the Y axis
	 */
	public int IMG_flip_bitmapx() {
		return snowbnd.IMG_flip_bitmapx();
	}

	/**
	 * int IMG_flip_bitmapy
	 *
	 * Call IMG_flip_bitmapy to flip the bitmap around the X axis
	 */
	public int IMG_flip_bitmapy() {
		return snowbnd.IMG_flip_bitmapy();
	}

	/**
	 * public int IMG_resize_bitmap ( int width, int height )
	 *
	 * This function resize bitmap to the specify size. The image is resized
	 * according to the values passed in pixels through the width and height
	 * parameters.
	 * 
	 * @param width
	 *            integer defining the width in pixels of the image after
	 *            resizing
	 * @param height
	 *            integer defining the height in pixels of the image after
	 *            resizing
	 * @return 0 if the function resized successfully, otherwise returns an
	 *         error.
	 */
	public int IMG_resize_bitmap(int width, int height) {
		return this.snowbnd.IMG_resize_bitmap(width, height);
	}

	/**
	 * public int IMG_create_thumbnail( int width, int height )
	 *
	 * This function converts the currently loaded image to a thumbnail version
	 * of the image in memory. The image is resized according to the values
	 * passed in pixels through the width and height parameters.
	 * 
	 * @param width
	 *            integer defining the width in pixels of the image after
	 *            resizing
	 * @param height
	 *            integer defining the height in pixels of the image after
	 *            resizing
	 * 
	 * @return 0 if the function resized successfully, otherwise returns an
	 *         error.
	 */
	public int IMG_create_thumbnail(int width, int height) {
		return this.snowbnd.IMG_create_thumbnail(width, height);
	}

	/**
	 * public int IMG_rotate_bitmap ( int angle )
	 *
	 * This function rotates a bitmap by angle degrees clockwise.
	 * 
	 * @param angle
	 *            in degrees of clockwise rotation
	 * @return 0 if the function rotated successfully, otherwise returns an
	 *         error.
	 */
	public int IMG_rotate_bitmap(int angle) {
		return snowbnd.IMG_rotate_bitmap(angle);
	}

	/**
	 * public int IMG_despeckle_bitmap ( int quality )
	 *
	 * This function removes extraneous single pixels from a binary bitmap.
	 * 
	 * @param iter
	 *            of despeckle operations
	 * @return 0 if the function succeeded, otherwise returns an error
	 */
	public int IMG_despeckle_bitmap(int iter) {
		return snowbnd.IMG_despeckle_bitmap(iter);
	}

	/**
	 * public int IMGLOW_get_image_orientation()
	 *
	 * @return the orientation of the main image
	 * 
	 */
	public int IMGLOW_get_image_orientation() {
		return snowbnd.IMGLOW_get_image_orientation();
	}

	/**
	 * public int IMG_promote_24()
	 *
	 * Promotes the current bitmap to 24 bits per pixel
	 *
	 * @return 0 if promotion succeeded
	 */
	public int IMG_promote_24(){
		return snowbnd.IMG_promote_24();
	}

	/**
	 * public int IMG_promote_8()
	 *
	 * Promotes the current bitmap to 8 bits per pixel
	 *
	 * @return 0 if promotion succeeded
	 */
	public int IMG_promote_8(){
		return snowbnd.IMG_promote_8();
	}

	/*****************************************************************************
	 * int IMGLOW_get_filetype
	 *
	 * @param st Input file name
	 * @return  returns the filetype
	 *****************************************************************************/
	public int IMGLOW_get_filetype(String st){
		return snowbnd.IMGLOW_get_filetype( st);
	}

	/**
	 * Stream counterpart of the file-name overload above.
	 */
	public int IMGLOW_get_filetype(DataInputStream stream){
		return snowbnd.IMGLOW_get_filetype( stream);
	}

	/**
	 * public int IMGLOW_get_pages(final String st)
	 *
	 * @param st file input parameter named at st
	 * @return the number of pages in the input file st
	 */
	public int IMGLOW_get_pages(String st){
		return snowbnd.IMGLOW_get_pages( st);
	}

	/**
	 * Stream counterpart of the file-name overload above.
	 */
	public int IMGLOW_get_pages(DataInputStream stream){
		return snowbnd.IMGLOW_get_pages( stream);
	}

	/**
	 * public int IMGLOW_set_gamma(int gval)
	 *
	 * @param gval the gamma value
	 */
	public int IMGLOW_set_gamma(int gval ){
		return snowbnd.IMGLOW_set_gamma(gval);
	}

	/**
	 * public int IMGLOW_set_contrast(int crst)
	 *
	 * @param crst the contrast value
	 */
	public int IMGLOW_set_contrast(int crst ){
		return snowbnd.IMGLOW_set_contrast(crst);
	}

	/**
	 * public int IMGLOW_set_brightness(int bright)
	 *
	 * @param bright the brightness value
	 */
	public int IMGLOW_set_brightness(int bright ){
		return snowbnd.IMGLOW_set_brightness(bright);
	}

	/**
	 * public int IMGLOW_set_UTF_8(int mode)
	 *
	 * @param UTF8 value to set the UTF-8 mode flag
	 */
	public int IMGLOW_set_UTF_8(int UTF8 ){
		return snowbnd.IMGLOW_set_UTF_8(UTF8);
	}

	/**
	 * public int IMGLOW_get_tiff_tag(tag,max_bytes,value,st,buff,page_num )
	 *
	 *
	 */
	public int IMGLOW_get_tiff_tag(int tag,int max_bytes,int[] value,String st,byte[] buff,int page_num ){
		return snowbnd.IMGLOW_get_tiff_tag(tag, max_bytes,  value, st,buff,page_num);
	}


	public boolean IMGLOW_page_is_image(byte[] pageData, int pageNum){
		return snowbnd.IMGLOW_page_is_image( pageData, pageNum);
	}


	public boolean IMGLOW_rects_intersect_with_image_on_page(byte[] pageData, Rectangle2D.Double[] rectsArray){
		return snowbnd.IMGLOW_rects_intersect_with_image_on_page( pageData, rectsArray);
	}


	/**
	 * tatus is passed as an array so the library can write a status back to the caller.
	 */
	public byte[] IMGLOW_extract_page(String st,int pageNum, int[] tatus){
		return snowbnd.IMGLOW_extract_page( st,pageNum,  tatus);
	}
	public byte[] IMGLOW_extract_page( DataInputStream stream,int pageNum, int[] tatus){
		return snowbnd.IMGLOW_extract_page( stream,pageNum,  tatus);
	}
	/**
	 * Takes a page range string instead of a single page number. The string is passed through
	 * unparsed.
	 */
	public byte[] IMGLOW_extract_page( DataInputStream stream,String  pageRange, int[] tatus){
		return snowbnd.IMGLOW_extract_page( stream, pageRange,tatus);
	}


	public int IMGLOW_append_page(String st,byte[] buff,int format ){
		return snowbnd.IMGLOW_append_page( st,buff,format);
	}

	/**
	 * public int IMGLOW_get_tiff_tag(tag,max_bytes,value,stream,buff,page_num )
	 *
	 *
	 */
	public int IMGLOW_get_tiff_tag(int tag,int max_bytes,int[] value, DataInputStream stream,byte[] buff,int page_num ){
		return snowbnd.IMGLOW_get_tiff_tag(tag, max_bytes,  value, stream, buff, page_num);
	}

	/**
	 * public byte[] IMGLOW_ocr_bitmap(byte[] inBuff)
	 *
	 * @param inBuff
	 *            the image to run recognition on
	 * @return the output text of the recognition engine
	 * @throws VirtualViewerAPIException
	 *             wrapping any exception thrown by the library
	 */
	public byte[] IMGLOW_ocr_bitmap(byte[] inBuff) throws VirtualViewerAPIException{
		try {
			// Every Exception from the library reaches the caller wrapped in
			// VirtualViewerAPIException. Errors are not caught and propagate unchanged.
			return snowbnd.IMGLOW_ocr_bitmap(inBuff);
		}
		catch (Exception ex) {
			throw new VirtualViewerAPIException(ex);
		}
	}

	/**
	 * IMGLOW_ocr_set_engine_path(String st)
	 *
	 * Method to point the OCR to the engine path
	 * @param st
	 *            Path to the engine
	 */
	public void IMGLOW_ocr_set_engine_path(String st){
		snowbnd.IMGLOW_ocr_set_engine_path( st);
	}

	public void IMGLOW_ocr_set_lan(String st){
		snowbnd.IMGLOW_ocr_set_lan( st);
	}

	/*****************************************************************************
	 * IMGLOW_ocr_set_dll_path
	 *
	 * Method to point the OCR to the DLL path
	 * @param st
	 *            Path to the DLL
	 *****************************************************************************/
	public void IMGLOW_ocr_set_dll_path(String st){
		snowbnd.IMGLOW_ocr_set_dll_path( st);
	}

	/**
	 *  IMGLOW_set_decompsize(int xsize,int ysize)
	 *
	 * @param xsize The width of the decompressed image
	 * @param ysize the height of the decompressed image
	 */
	public int IMGLOW_set_decompsize(int xsize ,int ysize  ){
	
		return snowbnd.IMGLOW_set_decompsize( xsize, ysize);
	}

	/*****************************************************************************
	 * int IMGLOW_set_overlay_path(String st)
	 * Sets a file path  to the folder that contains overlay files
	 * @param st The directory of the overlay files
	 *****************************************************************************/
	public int IMGLOW_set_overlay_path(String st){
		return snowbnd.IMGLOW_set_overlay_path( st);
	}

	/**
	 * int IMGLOW_set_fontmap_path(String st)
	 * Sets a file path  to the folder of font files
	 * @param st The directory of  the font files
	 */
	public int IMGLOW_set_fontmap_path(String st){
		return snowbnd.IMGLOW_set_fontmap_path( st);
	}

	/**
	 * int IMGLOW_set_overlay_parameters(String st)
	 * Sets the overlay parameters string.
	 */
	public int IMGLOW_set_overlay_parameters(String st){
		return snowbnd.IMGLOW_set_overlay_parameters( st);
	}

	/**
	 * public int IMGLOW_get_fileinfo
	 *
	 * @param st
	 *            input filename for which information is requested
	 * @param selector
	 *            the page of the file
	 * @return the requested int valued output
	 */
	public int IMGLOW_get_fileinfo(String st,int selector) {
		return 	snowbnd.IMGLOW_get_fileinfo( st,selector);
	}

	/**
	 * Stream counterpart of the file-name overload above.
	 */
	public int IMGLOW_get_fileinfo(DataInputStream stream,int selector) {
		return 	snowbnd.IMGLOW_get_fileinfo( stream,selector);
	}


	/**
	 * int IMGLOW_set_pdf_input
	 *
	 * @param dpi
	 *            int sets the resolution for rendering the pdf
	 * @param bitsPix
	 *            int sets the bits per pixel for rendering the pdf
	 *
	 */
	public int IMGLOW_set_pdf_input(int dpi, int bitsPix) {
		return snowbnd.IMGLOW_set_pdf_input(dpi,bitsPix);
	}

	/**
	 * int IMGLOW_set_document_input(int dpi, int bitsPix, int format)
	 *
	 * @param dpi
	 *            DPI of the document render
	 * @param bitsPix
	 *            bits per pixel of the document render
	 * @param format
	 *            the document format
	 *
	 */
	public int IMGLOW_set_document_input(int dpi, int bitsPix, int format) {
		return snowbnd.IMGLOW_set_document_input(dpi, bitsPix, format);
	}

	/**
	 * int IMGLOW_set_document_input(int dpi,int bitsPix, int format,double width,double height)
	 *
	 * @param dpi
	 *            DPI of the document render
	 * @param bitsPix
	 *            bits per pixel of the document render
	 * @param format
	 *            the document format
	 * @param width the page width
	 * @param height the page height
	 *
	 */
	public int IMGLOW_set_document_input(int dpi, int bitsPix, int format,double width,double height) {
		return snowbnd.IMGLOW_set_document_input(dpi, bitsPix, format, width, height);
	}


	/**
	 * public int IMGLOW_set_ooxml_intermediate_format(int formatToConvert,int intermediateFormat)
	 *
	 * @param formatToConvert the format to be converted
	 * @param intermediateFormat the intermediate format to convert it through
	 *
	 */
	public int IMGLOW_set_ooxml_intermediate_format( int formatToConvert, int intermediateFormat){
		return snowbnd.IMGLOW_set_ooxml_intermediate_format( formatToConvert,intermediateFormat);
	}

	/**
	 * public int IMGLOW_set_ooxml_license_input_stream(InputStream ins)
	 *
	 * @param ins input stream of the license file
	 *
	 */
	public int IMGLOW_set_ooxml_license_input_stream(InputStream ins){
		return snowbnd.IMGLOW_set_ooxml_license_input_stream( ins);
	}

	/**
	 * int IMGLOW_set_pdf_output(int xsize, int ysize)
	 *
	 * @param xsize the output width
	 * @param ysize the output height
	 */
	public int IMGLOW_set_pdf_output(int xsize, int ysize) {
		return snowbnd.IMGLOW_set_pdf_output( xsize,  ysize);
	}


	/*****************************************************************************
	 * public int IMGLOW_set_ascii_attributes(...)
	 * User configures the Ascii Input attributes.
	 *
	 * @param xdpi //Horizontal DPI -
	 * @param ydpi //Vertical DPI -
	 * @param left_margin //Left margin
	 * @param right_margin //Right margin
	 * @param top_margin //Top margin
	 * @param bottom_margin //Bottom margin
	 * @param tmp_tabstop // The width of a tab in characters
	 * @param tmp_page_windth // The document width
	 * @param tmp_page_height  //The document height
	 * @param tmp_points // The point size of the font to render in points
	 * @param max_char  // The maximum characters per line
	 * @param max_lines // The maximum lines per page
	 * @param isbold  // true if to use bold font
	 * @param isitalic  // true if to use italic
	 * @param strfontname  // Name of font to use
	 * @param line_spacing  // the line spacing
	 * @param char_spacing  //character spacing as a multiplicative factor
	 ******************************************************************************/
	public int IMGLOW_set_ascii_attributes( int xdpi ,int ydpi,int left_margin,int right_margin,int top_margin,int bottom_margin,
											int tmp_tabstop,int tmp_page_windth,int tmp_page_height,int tmp_points,int max_char ,int max_lines,boolean isbold, boolean isitalic,String strfontname, int line_spacing,double char_spacing){
		// Argument order must match the library signature exactly. Many of the parameters are
		// adjacent ints, so a swap would still compile.
		return snowbnd.IMGLOW_set_ascii_attributes(  xdpi , ydpi, left_margin, right_margin,  top_margin, bottom_margin,
				 tmp_tabstop, tmp_page_windth,  tmp_page_height,  tmp_points, max_char ,  max_lines,  isbold,  isitalic, strfontname,  line_spacing, char_spacing);
	}

	/**
	 * SNBD_SEARCH_RESULT[] IMGLOW_search_text(byte[] inbuf,  final String searchstring, int case_sensitive,int[] error)
	 *
	 * Searches the provided text for the search string and the case sensisitive
	 * flag
	 *
	 * @param inbuf
	 *            The document to search
	 * @param searchstring
	 *            The text to search for
	 * @param case_sensitive
	 *            case sensitivity flag of the search
	 * @param error
	 *            integer array that will contain any errors
	 * @return array of search results containing location data for each search
	 *         result if a match is found any error will be in error param
	 */
	public SNBD_SEARCH_RESULT[] IMGLOW_search_text(byte[] inbuf, final String searchstring, int case_sensitive,
			int[] error) {
		return snowbnd.IMGLOW_search_text( inbuf,  searchstring, case_sensitive, error);
	}

	/**
	 * SNBD_SEARCH_RESULT[]  IMGLOW_search_pattern(byte[] inbuf, final String pattern, int[] error)
	 *
	 * Searches the provided text for the pattern
	 *
	 * @param inbuf
	 *            The document to search
	 * @param pattern
	 *            The pattern to search for
	 * @param error
	 *            integer array that will contain any errors
	 * @return array of search results containing location data for each search
	 *         result if a match is found any error will be in error param
	 */
	public SNBD_SEARCH_RESULT[] IMGLOW_search_pattern(byte[] inbuf, final String pattern, int[] error) {
		return snowbnd.IMGLOW_search_pattern( inbuf,  pattern, error);
	}


	public boolean  IMGLOW_page_has_text(DataInputStream indata, int pageNum) {
		return snowbnd.IMGLOW_page_has_text( indata,  pageNum);
	}


	public byte[] IMGLOW_redact_ann(byte[] buff, SnowAnn ann, int color,int[] error ) {
		return snowbnd.IMGLOW_redact_ann( buff, ann,  color,error );
	}

	/**
	 * byte[] IMGLOW_extract_text(DataInputStream ibuffstream, int pageNum)
	 * @param ibuffstream
	 *            InputStream containing original document
	 * @param pageNum
	 *            page to extract text from
	 * @return Extracted text, terminated by a zero byte
	 */
	public byte[] IMGLOW_extract_text(DataInputStream ibuffstream, int pageNum) {
		// txt_size and error are single-element out arrays filled by the library. The error value
		// is not passed on to the caller.
		int txt_size[]=new int[1];
		int error[]=new int[1];
		byte ocr_text[]=snowbnd.IMGLOW_extract_text(ibuffstream,txt_size,error,pageNum );
		// A null result is returned as null, with no trimming or terminator added.
		if(ocr_text!=null) {
			// One byte is reserved for the terminator, capped by the buffer length plus one.
			// Example: a 10-byte buffer with txt_size 6 gives len 7, and byte 6 becomes 0. With
			// txt_size 20, len is 11.
			int len = Math.min(ocr_text.length + 1, txt_size[0] + 1);
			ocr_text = ImageUtils.trimBytes(ocr_text, len);
			// After this line, len - 1 is always the index of the last byte, so the terminator
			// overwrites whatever was there.
			ocr_text[len - 1] = 0;//change last byte to string end character
		}
		return ocr_text;
	}

	/**
	 * public byte[] IMG_add_watermark(byte[] inBuffer, int page, int filetype,
	 * String watermarkText, String waterFontFamilyName, int fontPointSize, int
	 * verticalPos, int textDirection, int color, boolean transparent)
	 *
	 * Adds provided text as a watermark to the provided document and returns
	 * the result as bytes array.
	 *
	 * @param inBuffer
	 *            the document bytes that the watermark text will be placed on
	 * @param page
	 *            page number of page to apply watermark
	 * @param filetype
	 *            the file type of the document
	 * @param watermarkText
	 *            Text to use Watermark
	 * @param waterFontFamilyName
	 *            name of font family to use for text
	 * @param fontPointSize
	 *            point size of font to use for the text
	 * @param verticalPos
	 *            vertical position of the text on the page
	 * @param textDirection
	 *            direction in which the text is drawn
	 * @param color
	 *            color of the text
	 * @param transparent
	 *            whether the watermark is transparent
	 * @return the resultant byte array with the watermark
	 */
	public byte[] IMG_add_watermark(byte[] inBuffer, int page, int filetype, String watermarkText,  String waterFontFamilyName,
			int fontPointSize, int verticalPos,    int textDirection, int color,     boolean transparent) {
		return snowbnd.IMG_add_watermark( inBuffer, page, filetype, watermarkText, waterFontFamilyName,
				 fontPointSize,  verticalPos,     textDirection,  color,   transparent);
	}

	/**
	 * public int IMG_color_gray()
	 *
	 * This function converts the current image to gray
	 * 
	 * @return 0 if the function succeeded, otherwise returns an
	 *         error.
	 */
	public int IMG_color_gray() {
		return snowbnd.IMG_color_gray();
	}

	/**
	 * IMG_save_document (byte[] vbuff,int filetype)
	 * Saves the document to a memory buffer, growing the buffer until the
	 * reported result size fits. A negative result, a failure, gives null.
	 * @param  vbuff- the source memory buffer holding the document
	 * @param  filetype the output file type
	 */
	public byte[] IMG_save_document(byte[] vbuff, int filetype) {
		// The first attempt uses a 2,000,000-byte buffer.
		int size=(int) 2e6;
		while(true) {
			// Each pass allocates a fresh buffer and runs the whole save again from the start.
			byte[] buff = new byte[size];
			int result_size = snowbnd.IMG_save_document( buff, vbuff, filetype);
			if (result_size < 0) {
				return null;
			}
			// A reported size that fits the buffer ends the loop. Any larger size triggers a
			// retry.
			if (result_size <= size) {
				buff=ImageUtils.trimBytes(buff,result_size);
				return buff;
			}
			// This works out to result_size + 100. Example: a reported 2,500,000 gives a
			// 2,500,100-byte buffer on the next pass.
			size += result_size-size+100;
		}
	}

	/**
	 * byte[] IMG_vector_to_svg(DataInputStream inPtr, int[] dwg_info, int[] SvgOutPtr, int desired_page )
	 * @param inPtr
	 *            DataInputStream containing the vector input
	 * @param dwg_info
	 *            length of returned SVG
	 * @param SvgOutPtr
	 *            integer array that will contain any errors
	 * @param desired_page
	 *            the desired page number
	 * @return bytes containing SVG data
	 */
	public byte[] IMG_vector_to_svg(DataInputStream inPtr,int[] dwg_info, int[] SvgOutPtr, int desired_page ) {
		return snowbnd.IMG_vector_to_svg(inPtr,dwg_info,SvgOutPtr,desired_page);
	}

	/**
	 *
	 * @param inputStream -the input stream of the vector document
	 * @param page        -the page to convert
	 * @param error       -integer array that will contain any errors
	 * @return the byte array containing the .PDF document
	 */
	public byte[] IMG_vector_to_pdf(DataInputStream inputStream, int page, int[] error) {
		return snowbnd.IMG_vector_to_pdf(inputStream, page, error);
	}


	/**
	 * public int IMG_sharpen_bitmap(int sval)
	 *
	 * Sharpen - This process increases the depth and clarity of an image.
	 *
	 * @param sval
	 *            the sharpen value
	 */
	public int IMG_sharpen_bitmap(int sval)
	{
		return snowbnd.IMG_sharpen_bitmap(sval);
	}


	public byte[] IMGLOW_redact_page(DataInputStream stream,Rectangle2D.Double[] rarray, int ipage,int color, int[] error){
		// The trailing false is fixed here; callers cannot set it.
		return snowbnd.IMGLOW_redact_page( stream, rarray,ipage, color,error, false);
	}

	public int IMGLOW_get_page_rotation(byte[] inBuff,int page_number)
	{
		return snowbnd.IMGLOW_get_page_rotation( inBuff, page_number);
	}

	public byte[] IMGLOW_rotate_page(byte[] inBuff ,int angle_degrees, int page_number)
	{
		return snowbnd.IMGLOW_rotate_page( inBuff, angle_degrees,  page_number);
	}

	public byte[] IMGLOW_appendRedactionAnnots(DataInputStream singlePageStream,SnowAnn sa , int pageNum)
	{
		// Forwards the single-page stream, annotation and page number unchanged.
		return snowbnd.IMGLOW_appendRedactionAnnots(  singlePageStream,sa , pageNum);

	}

	/**
	 *
	 * getDefaultDepth is the default pixel depth for files that are not scalable
	 *
	 * @return bits per pixel
	 */
	public int getDefaultDepth() {
		return snowbnd.getDefaultDepth();
	}
	/**
	 *
	 * getDefaultResolution is the default resolution of pixels/inch for files that are not scalable
	 *
	 * @return resolution
	 */
	public int getDefaultResolution() {
		return snowbnd.getDefaultResolution();
	}
	/**
	 *
	 * set the pixel depth
	 *
	 * @param BitsPerPixel bits per pixel
	 */
	public void setDefaultDepth(int BitsPerPixel) {
		snowbnd.setDefaultDepth(BitsPerPixel);
	}

	/**
	 *
	 * set the default resolution in pixels/inch
	 *
	 * @param resolution the resolution
	 */
	public void setDefaultResolution(int resolution) {
		snowbnd.setDefaultResolution(resolution);
	}


	/**
	 *
	 * gets the pixel depth for intermediate rendering of Office files
	 *
	 * @return bits per pixel
	 */
	public int getOffice_BitsPerPix() {
		return snowbnd.getOffice_BitsPerPix();
	}
	/**
	 *
	 * getOffice_resolution is the  resolution of pixels/inch for Office intermediate rendering
	 *
	 * @return resolution
	 */
	public int getOffice_resolution() {
		return snowbnd.getOffice_resolution();
	}
	/**
	 *
	 * set the resolution in dots per inch for Office input
	 *
	 * @param 	pixelsPerInch the resolution
	 */
	public void setOffice_resolution(short pixelsPerInch) {
		snowbnd.setOffice_resolution(pixelsPerInch);
	}
	/**
	 *
	 * set the pixel depth for intermediate rendering of Office files
	 *
	 * @param BitsPerPixel bits per pixel
	 */
	public void setOffice_BitsPerPix(int BitsPerPixel) {
		snowbnd.setOffice_BitsPerPix(BitsPerPixel);
	}

	public double getOfficePagesizeX() {
		return snowbnd.getOfficePagesizeX();
	}

	public void setOfficePagesizeX(double officePagesizeX) {
		snowbnd.setOfficePagesizeX(officePagesizeX);
	}

	public double getOfficePagesizeY() {
		return snowbnd.getOfficePagesizeY();
	}

	public void setOfficePagesizeY(double officePagesizeY) {
		snowbnd.setOfficePagesizeY(officePagesizeY);
	}


	public boolean IMGLOW_ocr_is_available() {
		return snowbnd.IMGLOW_ocr_is_available();
	}

	public void setShowExchangeInfo(boolean electronic){
		// Forwards to setShowExchange on the wrapped object.
		snowbnd.setShowExchange(electronic);
	}

	/**
	 * int IMGLOW_set_license_path(InputStream jarLicense)
	 * Sets the license from the given jar stream.
	 *
	 * @param jarLicense The input stream pointing to the license jar file
	 * @return -1 if the stream is missing, empty or unreadable, otherwise the library's result
	 */
	public int IMGLOW_set_license_path( InputStream jarLicense){
		try {
			// Stays -1 unless the stream is non-null and available() reports bytes.
			int ret=-1;
			// available() is only an estimate under the InputStream contract. A stream that
			// reports 0 is treated as empty even if it could still be read.
			if(jarLicense!=null && jarLicense.available()>0 )
				ret=snowbnd.IMGLOW_set_license_jar( jarLicense);
			return ret;
		} catch (IOException e) {
			// Read failures are logged and reported as -1 rather than thrown.
			logger.error("Failed to read license file from jar stream", e);
			return -1;
		}
	}
}
