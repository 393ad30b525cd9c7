/*
 * Port 0 lets the system pick any free port, and the returned base URL ends in a slash; every
 * request path is looked up exactly as received in the map.
 */
package hu.zaldetra.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/** Serves the given paths' bytes on a free loopback port, in place of the content server. */
class LoopbackServer {
	static String serve(Map<String, byte[]> files) throws IOException {
		// A backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer that no body follows, so a path missing from the
			// map, such as /x.png, gets an empty 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
