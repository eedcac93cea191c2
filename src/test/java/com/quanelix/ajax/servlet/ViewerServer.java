package com.quanelix.ajax.servlet;

import com.quanelix.clientcontentserver.ServerSettings;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The AjaxServlet in an embedded Jetty on a loopback port, with the init-params of web.xml and a
 * documents folder of its own.
 */
public class ViewerServer implements AutoCloseable {
	/**
	 * Static, so servers made by different test classes in one JVM never reuse a servlet name.
	 */
	private static final AtomicInteger SERVERS = new AtomicInteger();
	public final File documents;
	private final Server server;
	/**
	 * The cookie manager keeps the session cookie, so every request from this object lands in one
	 * servlet session.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
	private final String base;

	public ViewerServer(File folder, String... extraParams) throws Exception {
		documents = new File(folder, "documents");
		documents.mkdirs();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase("src/main/webapp");
		// processors register under the servlet's name, so each server in this JVM takes its own
		String name = "AjaxServlet" + SERVERS.incrementAndGet();
		ServletHolder holder = new ServletHolder(name, AjaxServlet.class);
		holder.setInitParameter("filePath", documents.getPath());
		holder.setInitParameter("retrievalServletName", name);
		holder.setInitParameter("tmpDir", folder.getPath());
		holder.setInitParameter("smtpServer", "127.0.0.1");
		holder.setInitParameter("emailFromAddress", "viewer@localhost");
		// Extra params come as name, value pairs set after the defaults, so they replace any
		// default of the same name; an odd count throws on the missing value.
		for (int i = 0; i < extraParams.length; i += 2) {
			holder.setInitParameter(extraParams[i], extraParams[i + 1]);
		}
		// A positive init order starts the servlet during server.start, so a bad init-param fails
		// this constructor.
		holder.setInitOrder(1);
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(folder.getPath()));
		context.addServlet(holder, "/ajax");
		server.setHandler(context);
		server.start();
		// No port was set, so the real one is known only after start; that is why base is built
		// last.
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/ajax?";
	}

	public File put(String name, byte[] content) throws Exception {
		File file = new File(documents, name);
		Files.write(file.toPath(), content);
		return file;
	}

	/**
	 * Joins the pairs as name=value with &. Values go through String.valueOf and UTF-8 URL
	 * encoding, so numbers and booleans work; names are appended as given.
	 */
	public static String query(Object... pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	public HttpResponse<byte[]> get(Object... pairs) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + query(pairs))).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public HttpResponse<byte[]> post(byte[] body, String contentType, Object... pairs) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + query(pairs))).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public String text(Object... pairs) throws Exception {
		HttpResponse<byte[]> response = get(pairs);
		if (response.statusCode() != 200) {
			throw new AssertionError("status " + response.statusCode() + ": " + new String(response.body(), StandardCharsets.UTF_8));
		}
		return new String(response.body(), StandardCharsets.UTF_8);
	}

	/** The document's model with a new layer added, holding one annotation XML (or null) per page. */
	public JSONObject modelWithLayer(String documentId, String layerId, String... pageXml) throws Exception {
		JSONObject model = new JSONObject(text("action", "getDocumentModel", "documentId", documentId));
		model.put("annotationsModifiedSinceInit", true);
		model.getJSONObject("layerManager").getJSONArray("layers").put(new JSONObject().put("annotationId", layerId).put("displayName", "")
				.put("newLayer", true).put("visible", true).put("dirty", true).put("isDeletable", true).put("isRedaction", false)
				.put("permissionLevel", 80));
		JSONArray pages = new JSONArray();
		for (String xml : pageXml) {
			// A null entry becomes JSON null, marking a page without XML in this layer.
			pages.put(xml == null ? JSONObject.NULL : xml);
		}
		// Replaces any annotations object in the model with one holding only this layer.
		return model.put("annotations", new JSONObject().put(layerId, pages));
	}

	/** An annotation page of a Letter page at 72 dpi. */
	public static String annotationXml(int page, String objects) {
		return annotationXml(page, 612, 792, objects);
	}

	public static String annotationXml(int page, int width, int height, String objects) {
		return "<annotations><page number=\"" + page + "\" width=\"" + width + "\" height=\"" + height + "\" dpi=\"72\">" + objects
				+ "</page></annotations>";
	}

	public HttpResponse<byte[]> postModel(JSONObject model, Object... pairs) throws Exception {
		return post(model.toString().getBytes(StandardCharsets.UTF_8), "application/json", pairs);
	}

	/** The files that assembling a document left in the temp directory. */
	public static String[] tempFiles() {
		// The temp directory comes from ServerSettings rather than from a server instance, which
		// lets this be static.
		return new File(ServerSettings.getTempDir()).list((dir, name) -> name.startsWith("documentModel") || name.startsWith("tempExport"));
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
