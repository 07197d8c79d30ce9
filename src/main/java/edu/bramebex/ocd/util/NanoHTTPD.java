/*
 * Listens on a server socket from a thread of the factory, and each accepted connection gets its
 * own thread that runs handle. handle reads the request line and headers, collects the query and
 * form parameters, calls the subclass's serve, then writes the answer with send and closes the
 * socket. Any exception on that path is answered with a 500 instead. shutdown closes the socket,
 * which ends the accept loop.
 */
package edu.bramebex.ocd.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ThreadFactory;

/**
 * A small HTTP server: one request a connection, each answered on a thread of the given factory
 * by {@link #serve}.
 */
public abstract class NanoHTTPD {
	private final ServerSocket serverSocket;
	private final ThreadFactory threads;

	/** Binds the port and starts answering requests. */
	public NanoHTTPD(int port, ThreadFactory threads) throws IOException {
		this.threads = threads;
		this.serverSocket = new ServerSocket(port);
		threads.newThread(new Runnable() {
			@Override
			public void run() {
				// accept throws once shutdown closes the socket, and isClosed then ends the loop;
				// any other failure of accept just tries again.
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						NanoHTTPD.this.threads.newThread(new Runnable() {
							@Override
							public void run() {
								handle(socket);
							}
						}).start();
					} catch (IOException e) {
						// closed by shutdown()
					}
				}
			}
		}).start();
	}

	/**
	 * Answers one request.
	 *
	 * @param uri the path, without its query
	 * @param method GET, POST, ...
	 * @param header the request headers, with lower-case names
	 * @param parms the decoded query parameters and, for a POST, the decoded form body
	 */
	public abstract Response serve(String uri, String method, Properties header, Properties parms);

	/** Closes the socket and stops serving. */
	public void shutdown() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// ignore
		}
	}

	public static class Response {
		public final String status;
		public final String mimeType;
		public final String text;

		public Response(String status, String mimeType, String text) {
			this.status = status;
			this.mimeType = mimeType;
			this.text = text;
		}
	}

	private void handle(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			Response response;
			String requestLine = in.readLine();
			// A missing or one-word request line gives fewer than two parts and a 400.
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2) {
				response = new Response("400 Bad Request", "text/plain", "Error: malformed request.");
			} else {
				Properties header = new Properties();
				String line;
				// The headers end at the first empty line or at the end of the stream. Lines with
				// no colon after their first character are skipped, and for a repeated name the
				// last value wins.
				while ((line = in.readLine()) != null && !line.isEmpty()) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						header.setProperty(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
					}
				}
				Properties parms = new Properties();
				String uri = parts[1];
				int query = uri.indexOf('?');
				if (query >= 0) {
					// The query is decoded and then cut off, so serve gets only the bare path.
					decodeParms(uri.substring(query + 1), parms);
					uri = uri.substring(0, query);
				}
				uri = URLDecoder.decode(uri, "UTF-8");
				String method = parts[0].toUpperCase();
				if (method.equals("POST")) {
					// Without a Content-Length header the body is taken as empty; a value that is
					// not a number throws and is answered with a 500.
					int length = Integer.parseInt(header.getProperty("content-length", "0"));
					char[] body = new char[length];
					int read = 0;
					// read may return fewer chars than asked, so the loop runs until length chars
					// are in or the stream ends; a short body is decoded as far as it got.
					while (read < length) {
						int n = in.read(body, read, length - read);
						if (n < 0) {
							break;
						}
						read += n;
					}
					decodeParms(new String(body, 0, read), parms);
				}
				response = serve(uri, method, header, parms);
			}
			send(socket.getOutputStream(), response);
		} catch (Exception e) {
			try {
				send(socket.getOutputStream(), new Response("500 Internal Server Error", "text/plain",
						"Error: " + e.getMessage()));
			} catch (IOException ignored) {
				// the client is gone
			}
		} finally {
			IOUtils.close(socket);
		}
	}

	private static void decodeParms(String encoded, Properties parms) throws UnsupportedEncodingException {
		// An empty pair is skipped, a name without '=' gets an empty value, and for a repeated
		// name the last value wins: "x=1&&y" sets x to 1 and y to empty.
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			parms.setProperty(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static void send(OutputStream out, Response response) throws IOException {
		// Content-Length counts the UTF-8 bytes of the body, not its characters.
		byte[] body = response.text.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.0 " + response.status + "\r\n"
				+ "Content-Type: " + response.mimeType + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
