package com.quanelix.ajax.servlet;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The AjaxServlet in an embedded Jetty on a loopback port, with the init-params of web.xml and a
 * documents folder of its own.
 */
public class ViewerServer implements AutoCloseable {
	public final File documents;
	private final Server server;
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
		ServletHolder holder = new ServletHolder("AjaxServlet", AjaxServlet.class);
		holder.setInitParameter("filePath", documents.getPath());
		holder.setInitParameter("retrievalServletName", "AjaxServlet");
		holder.setInitParameter("tmpDir", folder.getPath());
		holder.setInitParameter("smtpServer", "127.0.0.1");
		holder.setInitParameter("emailFromAddress", "viewer@localhost");
		for (int i = 0; i < extraParams.length; i += 2) {
			holder.setInitParameter(extraParams[i], extraParams[i + 1]);
		}
		holder.setInitOrder(1);
		context.addServlet(holder, "/ajax");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/ajax?";
	}

	public File put(String name, byte[] content) throws Exception {
		File file = new File(documents, name);
		Files.write(file.toPath(), content);
		return file;
	}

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

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
