package com.quanelix.contenthandler.interfaces;

import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

import javax.servlet.ServletConfig;

/**
 * Content handler used by the Virtual Viewer File Servlet. The request
 * parameters are wrapped into a ContentHandlerInput, and the
 * getDocumentContent method outputs a ContentHandlerResult which includes the
 * document or page content and the page count and/or errors.<br>
 * 
 */
public interface VirtualViewerContentHandlerInterface {

	/**
	 * Interface fields are implicitly public static final, so these values are shared by every
	 * implementation. The values rise in steps of ten in declaration order, from hidden at 0 to
	 * delete at 80. Each constant is a separate Integer made with new. So == against another
	 * Integer of the same value, such as one from Integer.valueOf, is false; compare with equals
	 * or intValue. The Integer constructor used here is itself deprecated since Java 9.
	 */
	@Deprecated
	public static final Integer PERM_HIDDEN = new Integer(0);
	@Deprecated
	public static final Integer PERM_REDACTION = new Integer(10);
	@Deprecated
	public static final Integer PERM_PRINT_WATERMARK = new Integer(20);
	@Deprecated
	public static final Integer PERM_VIEW_WATERMARK = new Integer(30);
	@Deprecated
	public static final Integer PERM_VIEW = new Integer(40);
	@Deprecated
	public static final Integer PERM_PRINT = new Integer(50);
	@Deprecated
	public static final Integer PERM_CREATE = new Integer(60);
	@Deprecated
	public static final Integer PERM_EDIT = new Integer(70);
	/**
	 * Delete at 80 is the highest value declared, and no two constants share a value.
	 */
	@Deprecated
	public static final Integer PERM_DELETE = new Integer(80);

	/**
	 * Passes configuration information to the ContentHandler
	 * implementation.<p>
	 * 
	 * If any initialization error occurs the VirtualViewerAPIException should
	 * be thrown.<p>
	 * 
	 * @param servletConfig
	 *            The Servlet configuration parameters
	 * @exception VirtualViewerAPIException
	 *                if any error occurs reading the configuration parameters
	 */
	public void init(ServletConfig servletConfig) throws VirtualViewerAPIException;

	/**
	 * Provides the Virtual Viewer with access to the requested document
	 * content. The input can be queried to determine the request.<p>
	 * 
	 * Enter as much information as possible into the returned
	 * ContentHandlerResult object, like the total number of pages in the
	 * document, the unique fileId and the filename.<p>
	 * 
	 * If any error occurs the VirtualViewerAPIException should be thrown which
	 * contains the error information.<p>
	 * 
	 * @param input
	 *            ContentHandlerInput containing parameters for the current request
	 * @return the document content
	 * @exception VirtualViewerAPIException
	 *                if any error occurs accessing the document
	 */
	public ContentHandlerResult getDocumentContent(ContentHandlerInput input) throws VirtualViewerAPIException;

	/**
	 * Save the user changes made to the specified document.<p>
	 * 
	 * If any error occurs the VirtualViewerAPIException should be thrown which
	 * contains the error information.<p>
	 * 
	 * @param input
	 *            ContentHandlerInput containing parameters for the current request
	 * @return the result of the save
	 * @exception VirtualViewerAPIException
	 *                if any error occurs accessing the document
	 */
	public ContentHandlerResult saveDocumentContent(ContentHandlerInput input) throws VirtualViewerAPIException;

	/**
	 * Save the components of the specified document.
	 * 
	 * @param input ContentHandlerInput containing parameters for the current
	 *              request
	 * @return the result of the save
	 * @exception VirtualViewerAPIException if any error occurs saving the
	 *                                      document
	 */
	public ContentHandlerResult saveDocumentComponents(ContentHandlerInput input) throws VirtualViewerAPIException;

	/**
	 * Save the components of the specified document as a new document.
	 * 
	 * @param input ContentHandlerInput containing parameters for the current
	 *              request
	 * @return the result of the save
	 * @exception VirtualViewerAPIException if any error occurs saving the
	 *                                      document
	 */
	public ContentHandlerResult saveDocumentComponentsAs(ContentHandlerInput input) throws VirtualViewerAPIException;

}
