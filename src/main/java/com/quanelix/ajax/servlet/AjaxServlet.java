/*
 * Serves a document viewer over HTTP: init reads the servlet configuration into conversion options
 * and server settings, creates two in-memory caches of 100 entries each ("documents" and "data"),
 * and builds the retrieval processor that read actions use. Every GET or POST goes to handle,
 * which picks one branch by the "action" parameter. Reads go to the processor; annotation saves,
 * document saves, sends, uploads, exports and e-mails go to a new DocumentModelSaver per request,
 * fed by readModel and contentOptions. Every answer is written by send, and any exception becomes
 * a 500 with its message; init must have run before handle, and destroy closes the caches.
 */
package com.quanelix.ajax.servlet;

import Snow.Format;
import Snow.FormatHash;
import Snow.IMG_RECT;

import com.quanelix.cache.ContentOptions;
import com.quanelix.cache.EmailSettings;
import com.quanelix.cache.NamedRect;
import com.quanelix.cache.PageData;
import com.quanelix.cache.PageLabel;
import com.quanelix.cache.PageList;
import com.quanelix.cache.SearchResult;
import com.quanelix.cache.annotation.AnnotationDocument;
import com.quanelix.cache.annotation.AnnotationLayerInfo;
import com.quanelix.cache.annotation.AnnotationPageLayer;
import com.quanelix.cache.annotation.ConditionalAnnotationLayer;
import com.quanelix.cache.annotation.DocumentJson;
import com.quanelix.cache.annotation.MediaType;
import com.quanelix.cache.annotation.ServerReferencePageData;
import com.quanelix.cache.annotation.VirtualDocumentBuilder;
import com.quanelix.clientcontentserver.ContentConfig;
import com.quanelix.clientcontentserver.ConversionOptions;
import com.quanelix.clientcontentserver.DocumentIdAndContent;
import com.quanelix.clientcontentserver.DocumentModelSaver;
import com.quanelix.clientcontentserver.EhcacheCache;
import com.quanelix.clientcontentserver.RetrievalConfigurator;
import com.quanelix.clientcontentserver.ServerConfigurator;
import com.quanelix.clientcontentserver.ServerSettings;
import com.quanelix.clientcontentserver.VirtualViewerRetrievalProcessor;
import com.quanelix.common.transport.PermissionLevel;
import com.quanelix.common.transport.VirtualViewerSnowAnn;
import com.quanelix.common.utils.RasterMaster;
import com.quanelix.contentadapter.KeyValue;
import com.quanelix.contentadapter.ServletResourceProvider;
import com.quanelix.contenthandler.ContentHandlerInput;
import com.quanelix.contenthandler.ContentHandlerResult;
import com.quanelix.contenthandler.VirtualViewerAPIException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the document server and maps each request's action to one call of the retrieval
 * processor or the document model saver.
 */
public class AjaxServlet extends HttpServlet {

	/**
	 * Heap limit for each of the two caches, counted in entries rather than bytes.
	 */
	private static final int CACHE_ENTRIES = 100;

	/**
	 * Filled from the servlet config in init and handed to both caches and the processor;
	 * contentOptions copies showExchangeInfo from it and getPage asks it for a render format.
	 */
	private ConversionOptions options;
	private ServerSettings settings;
	private VirtualViewerRetrievalProcessor processor;
	/**
	 * Owns both caches created in init.
	 */
	private CacheManager caches;

	@Override
	public void init() throws ServletException {
		// The retrieval options and the server settings are both read from this one config.
		ContentConfig cfg = new ServletResourceProvider(getServletConfig());
		options = new ConversionOptions();
		new RetrievalConfigurator().readParameters(cfg, options);
		// build(true) initialises the manager at once, so createCache can be called on the next
		// line.
		caches = CacheManagerBuilder.newCacheManagerBuilder().build(true);
		options.setDocumentCache(new EhcacheCache<>(caches.createCache("documents", CacheConfigurationBuilder
				.newCacheConfigurationBuilder(String.class, DocumentIdAndContent.class, ResourcePoolsBuilder.heap(CACHE_ENTRIES))), "documents", options));
		options.setDataCache(new EhcacheCache<>(caches.createCache("data", CacheConfigurationBuilder
				.newCacheConfigurationBuilder(String.class, byte[].class, ResourcePoolsBuilder.heap(CACHE_ENTRIES))), "data", options));
		// Created only after both caches are set on the options object it is given.
		processor = new VirtualViewerRetrievalProcessor(getServletName(), options);
		settings = new ServerSettings();
		ServerConfigurator.applyConfig(cfg, settings);
		// Replaces the static map that handle fills with each session's retrieval servlet name.
		DocumentModelSaver.sessionCacheIds = new ConcurrentHashMap<>();
	}

	@Override
	public void destroy() {
		// Releases both caches created in init.
		caches.close();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// GET and POST take the same path, but actions that read a model read it from the request
		// body.
		handle(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handle(req, resp);
	}

	private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// getSession(true) creates a session when none exists, so sessionId is never null.
		String sessionId = req.getSession(true).getId();
		String clientInstanceId = req.getParameter("clientInstanceId");
		// Without a clientInstanceId parameter, the session id is used as the client instance id
		// for every call below.
		if (clientInstanceId == null) {
			clientInstanceId = sessionId;
		}
		// Runs for every request, whatever its action, so the session is recorded even when the
		// action fails.
		DocumentModelSaver.sessionCacheIds.put(sessionId, settings.getRetrievalServletName());
		String documentId = req.getParameter("documentId");
		try {
			// String.valueOf turns a missing action into "null", which reaches the default branch
			// and gets 400 instead of a NullPointerException from the switch.
			switch (String.valueOf(req.getParameter("action"))) {
			case "getPageCount":
				send(resp, "text/plain", String.valueOf(processor.getPageCount(documentId, clientInstanceId, req)));
				break;
			case "getDocumentList":
				JSONArray list = new JSONArray();
				for (KeyValue document : processor.getAvailableDocuments(clientInstanceId, req)) {
					list.put(new JSONObject().put("id", document.getKey()).put("name", document.getValue()));
				}
				send(resp, "application/json", list.toString());
				break;
			case "download":
				resp.setHeader("Content-Disposition", "attachment");
				// The content type comes from documentId treated as a file name; an id the servlet
				// context cannot map is sent as application/octet-stream.
				send(resp, contentType(documentId), processor.getDocumentBytes(documentId, clientInstanceId, req));
				break;
			case "close":
				send(resp, "text/plain", String.valueOf(processor.removeCachedDocument(documentId, clientInstanceId, req)));
				break;
			case "event":
				Map<Object, String> entries = new HashMap<>();
				// Only the first value of each parameter is kept, and documentId is then stored
				// under the handler's document id key; no response body is written.
				req.getParameterMap().forEach((key, values) -> entries.put(key, values[0]));
				entries.put(ContentHandlerInput.KEY_DOCUMENT_ID, documentId);
				processor.notifyEvent(clientInstanceId, entries, req);
				break;
			case "getPage":
				// A missing or non-numeric pageIndex makes parseInt throw, which the catch below
				// turns into a 500.
				getPage(req, resp, documentId, clientInstanceId, Integer.parseInt(req.getParameter("pageIndex")));
				break;
			case "getThumbnail":
				int pageIndex = Integer.parseInt(req.getParameter("pageIndex"));
				// Thumbnails are requested for a one-page list, and the result is looked up by the
				// label PageLabel.formatLabel builds for the same document and page.
				PageList pages = new PageList();
				pages.addPage(new PageLabel(documentId, pageIndex));
				byte[] thumbnail = processor.getThumbnails(pages, Integer.parseInt(req.getParameter("size")), clientInstanceId, req)
						.getBytes(PageLabel.formatLabel(documentId, pageIndex));
				if (thumbnail == null) {
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No thumbnail for page " + pageIndex);
					break;
				}
				// Thumbnails of video pages are sent as SVG, all others as JPEG.
				boolean video = processor.resolveDocument(clientInstanceId, documentId, pageIndex, req).getMediaType() == MediaType.Video;
				send(resp, video ? "image/svg+xml" : "image/jpeg", thumbnail);
				break;
			case "getDocumentModel":
				AnnotationDocument model = new VirtualDocumentBuilder(documentId, clientInstanceId, req, processor).setIncludeAnnotations(true)
						.setIncludeBookmarks(true).setIncludeWatermarks(true).setIncludePages(true).setAllowVirtual(true).setExpandElements(true).build();
				send(resp, "application/json", DocumentJson.toJson(model));
				break;
			case "search":
				search(req, resp, documentId, clientInstanceId);
				break;
			case "getPageText":
				JSONArray words = new JSONArray();
				NamedRect[] rects = processor.getPageTextRects(documentId, clientInstanceId, Integer.parseInt(req.getParameter("pageIndex")), false, req);
				// A null rectangle array from the processor yields an empty JSON array.
				for (NamedRect word : rects == null ? new NamedRect[0] : rects) {
					words.put(rect(word.rect).put("text", word.name));
				}
				send(resp, "application/json", words.toString());
				break;
			case "ocr":
				send(resp, "text/plain", String.valueOf(processor.performOcr(new RasterMaster(), documentId, clientInstanceId, true, req)));
				break;
			case "getAnnotationXml":
				int page = Integer.parseInt(req.getParameter("pageIndex"));
				JSONObject layers = new JSONObject();
				// XML is fetched for all pages, but each layer keeps only the requested page: for
				// page 3 and a layer whose array has length 2, the layer maps to JSON null.
				processor.getAnnotationXml(clientInstanceId, documentId, processor.getPageCount(documentId, clientInstanceId, req), req)
						.forEach((layer, xml) -> layers.put(layer, page < xml.length && xml[page] != null ? xml[page] : JSONObject.NULL));
				send(resp, "application/json", layers.toString());
				break;
			case "saveAnnotations":
				// Each saving action builds its own saver from this session's id and the settings
				// read in init.
				new DocumentModelSaver(sessionId, settings).saveAnnotations(readModel(req, clientInstanceId), clientInstanceId, req);
				break;
			case "deleteLayer":
				new DocumentModelSaver(sessionId, settings).deleteLayer(documentId, req.getParameter("layerId"), clientInstanceId, req);
				break;
			case "renameLayer":
				new DocumentModelSaver(sessionId, settings).renameLayer(documentId, req.getParameter("layerId"), req.getParameter("newLayerId"),
						clientInstanceId, req);
				break;
			case "saveDocument":
				result(resp, new DocumentModelSaver(sessionId, settings).saveDocument(readModel(req, clientInstanceId), clientInstanceId,
						contentOptions(req), flag(req, "close"), flag(req, "closeAfter"), flag(req, "saveAs"), req));
				break;
			case "sendDocument":
				result(resp, new DocumentModelSaver(sessionId, settings).sendDocument(readModel(req, clientInstanceId), clientInstanceId,
						contentOptions(req), req, true, ConversionOptions.DEFAULT_DPI));
				break;
			case "upload":
				Part file = req.getPart("file");
				FilePart upload = new FilePart(file.getSubmittedFileName(), file.getInputStream().readAllBytes(), file.getContentType());
				// Without a documentId parameter, the upload's own name becomes the document id.
				String uploadId = documentId == null ? upload.getName() : documentId;
				new DocumentModelSaver(sessionId, settings).uploadDocument(req, upload, clientInstanceId, uploadId, upload.getData());
				break;
			case "export":
				AnnotationDocument exported = readModel(req, clientInstanceId);
				ContentOptions exportOptions = contentOptions(req);
				// exportOptions is read after this call, because the format in the content type
				// must be the one the export ended with.
				byte[] bytes = new DocumentModelSaver(sessionId, settings).exportDocument(clientInstanceId, exported, exportOptions, req);
				// assembling sets the format it used; -1 is left when the document went out as it is
				send(resp, contentType(exportOptions.outputFormat == -1 ? exported.getDocumentId()
						: "export" + FormatHash.getInstance().getFormatExtension(exportOptions.outputFormat)), bytes);
				break;
			case "email":
				// Only to, cc, subject and body come from the request; the server, from and bcc
				// addresses and the credentials are null, and the port is -1.
				EmailSettings email = new EmailSettings(null, -1, null, req.getParameter("to"), req.getParameter("cc"), null, req.getParameter("subject"),
						req.getParameter("body"), null, null);
				result(resp, new DocumentModelSaver(sessionId, settings).emailDocument(readModel(req, clientInstanceId), clientInstanceId,
						contentOptions(req), email, req));
				break;
			default:
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action");
			}
		} catch (Exception e) {
			// Catches every failure, including NumberFormatException from bad numbers and
			// VirtualViewerAPIException; if the response was already committed, sendError itself
			// throws IllegalStateException.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Sends the page as SVG when verifyPage says so, else as the source's own bytes when it holds
	 * them, else rendered in the format configured for it.
	 */
	private void getPage(HttpServletRequest req, HttpServletResponse resp, String documentId, String clientInstanceId, int pageIndex)
			throws Exception {
		RasterMaster rm = new RasterMaster();
		DocumentIdAndContent content = processor.resolveDocument(clientInstanceId, documentId, pageIndex, req);
		// When this holds, the SVG page is sent and the raster path below is skipped.
		if (processor.verifyPage(content, clientInstanceId, rm, pageIndex)) {
			send(resp, "image/svg+xml", processor.openSvgPage(documentId, clientInstanceId, rm, pageIndex, false, req).getSource().getRawBytes());
			return;
		}
		PageData page = processor.openPage(documentId, clientInstanceId, rm, pageIndex, false, req);
		byte[] bytes = page.getSource().getRawBytes();
		int format = page.getFormat();
		// A source without its own bytes is rendered from its raster; format is replaced so the
		// content type below matches the rendered bytes.
		if (bytes == null) {
			RasterMaster raster = page.getRasterMaster();
			format = options.getRenderFormatForPage(raster, page);
			bytes = raster.IMG_save_bitmap(format);
		}
		// The "page" name exists only so the servlet context can map the format's extension to a
		// MIME type.
		send(resp, contentType("page" + FormatHash.getInstance().getFormatExtension(format)), bytes);
	}

	/**
	 * Boolean.parseBoolean gives true only for "true", ignoring case; null and any other text give
	 * false.
	 */
	private static boolean flag(HttpServletRequest req, String name) {
		return Boolean.parseBoolean(req.getParameter(name));
	}

	/** The options of a save, export, send or e-mail; pages are 0-based indexes separated by commas. */
	private ContentOptions contentOptions(HttpServletRequest req) throws VirtualViewerAPIException {
		ContentOptions contentOptions = new ContentOptions();
		// -1 stays unless a format parameter names a known format.
		contentOptions.outputFormat = -1;
		String formatName = req.getParameter("format");
		if (formatName != null) {
			// The name is looked up in FormatHash; an unknown name raises an API exception, which
			// handle sends as a 500.
			Format format = FormatHash.getInstance().getFormat(formatName);
			if (format == null) {
				throw new VirtualViewerAPIException("Unknown format " + formatName);
			}
			contentOptions.outputFormat = format.getFormatCode();
		}
		String pages = req.getParameter("pages");
		if (pages != null) {
			// Items are trimmed, so "0, 2,5" gives [0, 2, 5]; an empty item, as in "1,,2", makes
			// parseInt throw.
			contentOptions.pageIndices = Arrays.stream(pages.split(",")).mapToInt(page -> Integer.parseInt(page.trim())).toArray();
		}
		contentOptions.redact = flag(req, "redact");
		contentOptions.addWatermarks = flag(req, "watermarks");
		contentOptions.mergeTextAnnotations = flag(req, "mergeText");
		contentOptions.mergeGraphicAnnotations = flag(req, "mergeGraphics");
		contentOptions.appendPages = flag(req, "appendNotes");
		// Comes from the servlet configuration, not from the request.
		contentOptions.showExchangeInfo = options.isShowExchangeInfo();
		return contentOptions;
	}

	/** The String values of a handler's result, as JSON. */
	private static void result(HttpServletResponse resp, ContentHandlerResult result) throws IOException {
		JSONObject json = new JSONObject();
		if (result != null) {
			// Entries whose key or value is not a String are dropped; a null result gives "{}".
			result.forEach((key, value) -> {
				if (key instanceof String && value instanceof String) {
					json.put((String) key, value);
				}
			});
		}
		send(resp, "application/json", json.toString());
	}

	/**
	 * Reads the document model posted as the request body. Its layers get the annotations stored
	 * for its pages' documents, and then those the model carries under "annotations": for a layer
	 * id, one annotation XML (as getAnnotationXml gives it) or null for each page of the model.
	 */
	private AnnotationDocument readModel(HttpServletRequest req, String clientInstanceId) throws Exception {
		// The body is read whole as UTF-8 and parsed twice: once as the model, and again below for
		// its "annotations" object.
		String json = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		AnnotationDocument document = DocumentJson.fromJson(json);
		if (document == null) {
			throw new VirtualViewerAPIException("The request holds no document model");
		}
		Map<String, Integer> pageCounts = new HashMap<>();
		for (ServerReferencePageData page : document) {
			// Keeps the highest page index plus one per document: pages 0 and 4 of one document
			// give a count of 5.
			pageCounts.merge(page.getDocumentId(), page.getPageIndex() + 1, Math::max);
		}
		Map<String, ConditionalAnnotationLayer[]> stored = new HashMap<>();
		for (Map.Entry<String, Integer> pageCount : pageCounts.entrySet()) {
			// Stored layers are fetched for every document the model's pages come from, each up to
			// its own count.
			stored.put(pageCount.getKey(), processor.getAnnotationLayers(pageCount.getKey(), clientInstanceId, pageCount.getValue(), req));
		}
		// Stored layers are applied first, so posted annotations are added on top of them.
		document.applyLayerMap(stored);
		JSONObject posted = new JSONObject(json).optJSONObject("annotations");
		for (String layerId : posted == null ? Collections.<String>emptySet() : posted.keySet()) {
			AnnotationLayerInfo layer = document.getLayers().getLayerById(layerId);
			if (layer == null) {
				// A layer id not yet in the model gets a new layer with PermissionLevel.DELETE.
				layer = document.getLayers().addNewLayer(layerId, false, PermissionLevel.DELETE, document);
			}
			JSONArray pages = posted.getJSONArray(layerId);
			// i is the position in the model's pages, not a source page number; entries beyond the
			// model's page count are ignored and null entries are skipped.
			for (int i = 0; i < pages.length() && i < document.size(); i++) {
				if (!pages.isNull(i)) {
					VirtualViewerSnowAnn annotation = new VirtualViewerSnowAnn();
					annotation.SANN_read_ann(new DataInputStream(new ByteArrayInputStream(pages.getString(i).getBytes(StandardCharsets.UTF_8))), i);
					document.getPage(i).addAnnotationPageForLayer(layer, new AnnotationPageLayer(annotation));
				}
			}
		}
		return document;
	}

	/**
	 * Searches the pages startPage to endPage (all by default) for the term; a whole-word search
	 * looks for it as a pattern between word boundaries.
	 */
	private void search(HttpServletRequest req, HttpServletResponse resp, String documentId, String clientInstanceId) throws Exception {
		String term = req.getParameter("term");
		boolean caseSensitive = flag(req, "caseSensitive");
		boolean wholeWord = flag(req, "wholeWord");
		if (wholeWord) {
			// Quoting keeps symbols literal: "a.b", not case-sensitive, becomes (?iu)\b\Qa.b\E\b,
			// where the u flag makes case folding Unicode-aware.
			term = (caseSensitive ? "" : "(?iu)") + "\\b" + Pattern.quote(term) + "\\b";
		}
		AnnotationDocument document = new VirtualDocumentBuilder(documentId, clientInstanceId, req, processor).setAllowVirtual(true).build();
		// the flags are the case, whether to recognise pages without text, and whether the term is a pattern
		SearchResult result = processor.searchPages(term, document, clientInstanceId, intParameter(req, "startPage", 0),
				intParameter(req, "endPage", -1), caseSensitive, false, wholeWord, req);
		JSONArray hits = new JSONArray();
		// Each hit gives its page and the rectangles found on it.
		for (int i = 0; i < result.getHitCount(); i++) {
			JSONArray rects = new JSONArray();
			for (IMG_RECT rect : result.getHit(i).getResult().rc) {
				rects.put(rect(rect));
			}
			hits.put(new JSONObject().put("page", result.getHit(i).getPage()).put("rects", rects));
		}
		// Echoes the term as the client sent it, not the whole-word pattern built from it.
		send(resp, "application/json", new JSONObject().put("term", req.getParameter("term")).put("hits", hits).toString());
	}

	private static JSONObject rect(IMG_RECT rect) {
		return new JSONObject().put("left", rect.left).put("top", rect.top).put("right", rect.right).put("bottom", rect.bottom);
	}

	private static int intParameter(HttpServletRequest req, String name, int defaultValue) {
		String value = req.getParameter(name);
		// A non-numeric value makes parseInt throw.
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	private String contentType(String fileName) {
		// The type is looked up by the name's extension in the servlet context's MIME map.
		String type = getServletContext().getMimeType(fileName);
		return type == null ? "application/octet-stream" : type;
	}

	private static void send(HttpServletResponse resp, String contentType, String text) throws IOException {
		// Text is always encoded as UTF-8, and the charset is appended to the given type to match.
		send(resp, contentType + ";charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpServletResponse resp, String contentType, byte[] bytes) throws IOException {
		resp.setContentType(contentType);
		// The length is set before writing, from the full byte array.
		resp.setContentLength(bytes.length);
		resp.getOutputStream().write(bytes);
	}
}
