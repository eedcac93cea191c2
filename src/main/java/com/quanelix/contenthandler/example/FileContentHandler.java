/*
 * Stores viewer documents and their annotation layers, bookmarks, notes and watermarks as plain
 * files. init fixes the canonical document folder and its annotations subfolder once, and every
 * later call maps a documentId to a file through inside(), which refuses names that resolve
 * outside the folder or onto it. Reads go through read(), which yields null for a missing file, so
 * each getter either returns null or throws. Writes go through write(), which skips null bytes, so
 * a save changes only the parts it carries. Side files are named documentId plus a suffix, and
 * getAnnotationNames recovers layer names by parsing those suffixes back.
 */
package com.quanelix.contenthandler.example;

import com.quanelix.common.transport.AnnotationLayer;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;
import com.quanelix.contenthandler.interfaces.AnnotationsInterface;
import com.quanelix.contenthandler.interfaces.AvailableDocumentsInterface;
import com.quanelix.contenthandler.interfaces.BookmarksInterface;
import com.quanelix.contenthandler.interfaces.DocumentNotesInterface;
import com.quanelix.contenthandler.interfaces.VirtualViewerContentHandlerInterface;
import com.quanelix.contenthandler.interfaces.WatermarksInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.json.JSONObject;

/**
 * The default content handler: documents are the files of one folder, named by their documentId.
 * Annotation layers, bookmarks, notes and watermarks are kept in its subfolder annotations/, and
 * the properties of a layer as JSON beside its .ann file.
 */
public class FileContentHandler implements VirtualViewerContentHandlerInterface, AnnotationsInterface, BookmarksInterface,
		DocumentNotesInterface, WatermarksInterface, AvailableDocumentsInterface {

	private static final String FILE_PATH_KEY = "filePath";
	/**
	 * Suffixes appended to a documentId to name its side files; a layer's properties file adds
	 * PROPERTIES_EXTENSION after ANNOTATION_EXTENSION, so "a.pdf.Review.ann" gets
	 * "a.pdf.Review.ann.properties.json" beside it, which getAnnotationNames skips because it does
	 * not end in .ann.
	 */
	private static final String ANNOTATION_EXTENSION = ".ann";
	private static final String PROPERTIES_EXTENSION = ".properties.json";
	private static final String BOOKMARKS_EXTENSION = ".bookmarks.xml";
	private static final String NOTES_EXTENSION = ".notes.xml";
	private static final String WATERMARKS_EXTENSION = ".watermarks.json";

	/**
	 * Set by init in canonical form; every document path is checked against it, so no other method
	 * works before init.
	 */
	private File folder;
	/**
	 * The annotations folder inside folder; init does not create it, and the first side-file write
	 * does.
	 */
	private File sideFolder;

	public FileContentHandler() {
	}

	/**
	 * Reads the folder from the filePath init-param. A relative path is resolved against the working
	 * directory first, then against the web application.
	 */
	@Override
	public void init(ServletConfig servletConfig) throws VirtualViewerAPIException {
		// A missing parameter leaves dir null and ends at the exception below.
		String path = servletConfig.getInitParameter(FILE_PATH_KEY);
		File dir = path == null ? null : new File(path);
		// Only a relative path that is not a directory from the working directory is retried
		// against the web application, e.g. "docs" with no docs folder in the working directory
		// becomes getRealPath("/docs").
		if (dir != null && !dir.isAbsolute() && !dir.isDirectory()) {
			String realPath = servletConfig.getServletContext().getRealPath("/" + path);
			// getRealPath can return null; dir then keeps its old value and fails the directory
			// check below.
			if (realPath != null) {
				dir = new File(realPath);
			}
		}
		if (dir == null || !dir.isDirectory()) {
			throw new VirtualViewerAPIException("The document folder " + path + " set by " + FILE_PATH_KEY + " does not exist");
		}
		try {
			// Canonical form removes "..", "." and symbolic links, so the prefix test in inside()
			// compares like with like.
			folder = dir.getCanonicalFile();
		} catch (IOException e) {
			throw new VirtualViewerAPIException(e);
		}
		sideFolder = new File(folder, "annotations");
	}

	/**
	 * Resolves a name inside the given folder only, as VirtualViewerRetrievalProcessor does for
	 * external references.
	 */
	private static File inside(File dir, String name) throws VirtualViewerAPIException {
		try {
			// Canonicalising resolves ".." before the check, so "../x.pdf" lands outside the
			// folder and is refused.
			File file = name == null ? dir : new File(dir, name).getCanonicalFile();
			File canonicalDir = dir.getCanonicalFile();
			// Path.startsWith compares whole name elements, so /data/docs2/a.pdf does not count as
			// inside /data/docs. The equals test refuses names such as "." that resolve to the
			// folder itself, and for the canonical document folder a null name meets the same
			// refusal.
			if (file.toPath().startsWith(canonicalDir.toPath()) && !file.equals(canonicalDir)) {
				return file;
			}
		} catch (IOException e) {
			throw new VirtualViewerAPIException(e);
		}
		throw new VirtualViewerAPIException("Document " + name + " is outside the document folder");
	}

	private File documentFile(String documentId) throws VirtualViewerAPIException {
		return inside(folder, documentId);
	}

	private File sideFile(String documentId, String extension) throws VirtualViewerAPIException {
		return inside(sideFolder, documentId + extension);
	}

	private File annotationFile(String documentId, String layerName) throws VirtualViewerAPIException {
		// Layer files are documentId.layerName.ann, e.g. "a.pdf" and "Review" give
		// annotations/a.pdf.Review.ann; the whole name passes through inside(), so a layer name
		// containing ".." is checked like a documentId.
		return sideFile(documentId, "." + layerName + ANNOTATION_EXTENSION);
	}

	private File propertiesFile(String documentId, String layerName) throws VirtualViewerAPIException {
		return sideFile(documentId, "." + layerName + ANNOTATION_EXTENSION + PROPERTIES_EXTENSION);
	}

	private void writeProperties(String documentId, String layerName, Map properties) throws VirtualViewerAPIException {
		// A null map writes nothing, leaving any earlier properties file in place.
		write(propertiesFile(documentId, layerName), properties == null ? null : new JSONObject(properties).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The properties stored with the layer, or an empty table. */
	private Hashtable readProperties(String documentId, String layerName) throws VirtualViewerAPIException {
		byte[] bytes = read(propertiesFile(documentId, layerName));
		// toMap turns nested JSON objects and arrays into maps and lists; the Hashtable copy is
		// built fresh on each call.
		return bytes == null ? new Hashtable() : new Hashtable(new JSONObject(new String(bytes, StandardCharsets.UTF_8)).toMap());
	}

	private static byte[] read(File file) throws VirtualViewerAPIException {
		try {
			// Anything that is not a regular file, whether missing or a directory, reads as null
			// rather than as an error; only a failed read of an existing file throws.
			return file.isFile() ? ClientServerIO.getFileBytes(file) : null;
		} catch (IOException e) {
			throw new VirtualViewerAPIException(e);
		}
	}

	/** Puts the file's bytes under the key, or returns null when there is no such file. */
	private static ContentHandlerResult resultOf(File file, String key) throws VirtualViewerAPIException {
		byte[] bytes = read(file);
		if (bytes == null) {
			return null;
		}
		ContentHandlerResult result = new ContentHandlerResult();
		result.put(key, bytes);
		return result;
	}

	private static void write(File file, byte[] bytes) {
		if (bytes != null) {
			// The mkdirs result can be ignored because a folder that is still missing makes the
			// write below fail with UncheckedIOException.
			file.getParentFile().mkdirs();
			ClientServerIO.saveFileBytes(bytes, file);
		}
	}

	private static ContentHandlerResult delete(File file) {
		// The result of delete is ignored, so deleting a file that does not exist still answers
		// VOID.
		file.delete();
		return ContentHandlerResult.VOID;
	}

	@Override
	public ContentHandlerResult getDocumentContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		String documentId = input.getDocumentId();
		// Unlike the side-file getters, this method treats a missing document as an error rather
		// than returning null.
		byte[] bytes = read(documentFile(documentId));
		if (bytes == null) {
			throw new VirtualViewerAPIException("Document not found: " + documentId);
		}
		ContentHandlerResult result = new ContentHandlerResult();
		result.put(ContentHandlerResult.KEY_DOCUMENT_CONTENT, bytes);
		result.put(ContentHandlerResult.KEY_DOCUMENT_ID, documentId);
		// With no separate name store, the id doubles as display name.
		result.put(ContentHandlerResult.KEY_DOCUMENT_DISPLAY_NAME, documentId);
		return result;
	}

	@Override
	public ContentHandlerResult saveDocumentContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		// Null content writes nothing, so the stored document stays as it was.
		write(documentFile(input.getDocumentId()), input.getDocumentContent());
		return ContentHandlerResult.VOID;
	}

	@Override
	public ContentHandlerResult saveDocumentComponents(ContentHandlerInput input) throws VirtualViewerAPIException {
		saveComponents(input, input.getDocumentId());
		return ContentHandlerResult.VOID;
	}

	/**
	 * Saves under the display name as a new document; without new content the document's own bytes
	 * are copied.
	 */
	@Override
	public ContentHandlerResult saveDocumentComponentsAs(ContentHandlerInput input) throws VirtualViewerAPIException {
		String newDocumentId = input.getDocumentDisplayName();
		// Only without new content is the old document copied to the new id; if the old one is
		// missing, read gives null, nothing is written, and saveComponents then throws for the new
		// id.
		if (input.getDocumentContent() == null) {
			write(documentFile(newDocumentId), read(documentFile(input.getDocumentId())));
		}
		// Components are saved under the new id only; the original document's side files stay as
		// they are.
		saveComponents(input, newDocumentId);
		ContentHandlerResult result = new ContentHandlerResult();
		result.put(ContentHandlerResult.KEY_DOCUMENT_ID, newDocumentId);
		return result;
	}

	/** Without new content the document must exist already. */
	private void saveComponents(ContentHandlerInput input, String documentId) throws VirtualViewerAPIException {
		// The check comes before any write, so a content-less save for a missing document leaves
		// no side files behind.
		if (input.getDocumentContent() == null && !documentFile(documentId).isFile()) {
			throw new VirtualViewerAPIException("Document not found: " + documentId);
		}
		write(documentFile(documentId), input.getDocumentContent());
		AnnotationLayer[] layers = input.getAnnotationLayers();
		if (layers != null) {
			for (AnnotationLayer layer : layers) {
				String name = layer.getLayerName();
				// A page-specific layer gets its page in the file name, e.g. "Split" with index 1
				// is stored as Split-page1; a negative index keeps the plain name.
				if (layer.getPageSpecificIndex() >= 0) {
					name += "-page" + layer.getPageSpecificIndex();
				}
				write(annotationFile(documentId, name), layer.getData());
				// Properties use the plain layer name, so the page files of one layer share a
				// single properties file.
				writeProperties(documentId, layer.getLayerName(), layer.getProperties());
			}
		}
		// Null bookmark, note or watermark content leaves the existing file untouched.
		write(sideFile(documentId, BOOKMARKS_EXTENSION), input.getBookmarkContent());
		write(sideFile(documentId, NOTES_EXTENSION), input.getNotesContent());
		write(sideFile(documentId, WATERMARKS_EXTENSION), input.getWatermarkContent());
	}

	@Override
	public ContentHandlerResult getAnnotationNames(ContentHandlerInput input) throws VirtualViewerAPIException {
		// Trace for "a.pdf": the prefix is "a.pdf." (6 chars), and the 16-char file
		// "a.pdf.Review.ann" yields substring(6, 16 - 4) = "Review".
		String prefix = input.getDocumentId() + ".";
		List<String> names = new ArrayList<String>();
		// list returns null while annotations/ does not exist yet, which gives an empty name
		// array.
		String[] files = sideFolder.list();
		if (files != null) {
			Arrays.sort(files);
			for (String file : files) {
				// The length test drops a file such as "a.pdf..ann" whose layer name would be
				// empty (10 chars, not more than 6 + 4), and the .ann test drops the properties
				// files.
				if (file.startsWith(prefix) && file.endsWith(ANNOTATION_EXTENSION) && file.length() > prefix.length() + ANNOTATION_EXTENSION.length()) {
					names.add(file.substring(prefix.length(), file.length() - ANNOTATION_EXTENSION.length()));
				}
			}
		}
		ContentHandlerResult result = new ContentHandlerResult();
		result.put(ContentHandlerResult.KEY_ANNOTATION_NAMES, names.toArray(new String[0]));
		return result;
	}

	@Override
	public ContentHandlerResult getAnnotationContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		// Returns null when the layer file is missing, and adds properties only when the layer
		// exists.
		ContentHandlerResult result = resultOf(annotationFile(input.getDocumentId(), input.getAnnotationId()), ContentHandlerResult.KEY_ANNOTATION_CONTENT);
		if (result != null) {
			result.put(ContentHandlerResult.KEY_ANNOTATION_PROPERTIES, readProperties(input.getDocumentId(), input.getAnnotationId()));
		}
		return result;
	}

	@Override
	public ContentHandlerResult getAnnotationProperties(ContentHandlerInput input) throws VirtualViewerAPIException {
		ContentHandlerResult result = new ContentHandlerResult();
		// Always answers, with an empty table when no properties were saved.
		result.put(ContentHandlerResult.KEY_ANNOTATION_PROPERTIES, readProperties(input.getDocumentId(), input.getAnnotationId()));
		return result;
	}

	@Override
	public ContentHandlerResult saveAnnotationContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		// Either part may be null and is then skipped, so content and properties can be saved
		// separately.
		write(annotationFile(input.getDocumentId(), input.getAnnotationId()), input.getAnnotationContent());
		writeProperties(input.getDocumentId(), input.getAnnotationId(), input.getAnnotationProperties());
		return ContentHandlerResult.VOID;
	}

	@Override
	public ContentHandlerResult deleteAnnotation(ContentHandlerInput input) throws VirtualViewerAPIException {
		// Both deletes run whatever the outcome of either; the properties file goes first, then
		// the .ann file.
		delete(propertiesFile(input.getDocumentId(), input.getAnnotationId()));
		return delete(annotationFile(input.getDocumentId(), input.getAnnotationId()));
	}

	@Override
	public ContentHandlerResult getBookmarkContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		// Returns null when the document has no bookmarks; the notes and watermark getters below
		// behave the same way.
		return resultOf(sideFile(input.getDocumentId(), BOOKMARKS_EXTENSION), ContentHandlerResult.KEY_BOOKMARK_CONTENT);
	}

	@Override
	public ContentHandlerResult deleteBookmarkContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		return delete(sideFile(input.getDocumentId(), BOOKMARKS_EXTENSION));
	}

	@Override
	public ContentHandlerResult getNotesContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		return resultOf(sideFile(input.getDocumentId(), NOTES_EXTENSION), ContentHandlerResult.KEY_NOTES_CONTENT);
	}

	@Override
	public ContentHandlerResult deleteNotesContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		return delete(sideFile(input.getDocumentId(), NOTES_EXTENSION));
	}

	@Override
	public ContentHandlerResult getWatermarkContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		return resultOf(sideFile(input.getDocumentId(), WATERMARKS_EXTENSION), ContentHandlerResult.KEY_WATERMARK_CONTENT);
	}

	@Override
	public ContentHandlerResult deleteWatermarkContent(ContentHandlerInput input) throws VirtualViewerAPIException {
		return delete(sideFile(input.getDocumentId(), WATERMARKS_EXTENSION));
	}

	/** Lists the files of the folder, so the annotations subfolder is left out. */
	@Override
	public ContentHandlerResult getAvailableDocumentIds(ContentHandlerInput input) throws VirtualViewerAPIException {
		List<String> ids = new ArrayList<String>();
		String[] files = folder.list();
		if (files != null) {
			// Sorting gives name order, e.g. a.pdf before b.txt, independent of the order list
			// returns.
			Arrays.sort(files);
			for (String file : files) {
				// isFile drops the annotations folder and any other subfolder, so only files are
				// listed.
				if (new File(folder, file).isFile()) {
					ids.add(file);
				}
			}
		}
		String[] idArray = ids.toArray(new String[0]);
		ContentHandlerResult result = new ContentHandlerResult();
		result.put(ContentHandlerResult.KEY_AVAILABLE_DOCUMENT_IDS, idArray);
		// The display names are a separate copy of the ids, so changing one array leaves the other
		// unchanged.
		result.put(ContentHandlerResult.KEY_AVAILABLE_DISPLAY_NAMES, idArray.clone());
		return result;
	}
}
