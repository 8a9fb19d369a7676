/*
 * Stand-in for the game's HTTP server, which can't be had here. It binds 127.0.0.1 on a free port
 * and answers GET and POST with the file of the request's path under a folder (the query is
 * ignored, 404 when there is no such file). Every answer carries Accept-Ranges; "Range: bytes=N-"
 * is answered with the rest of the file. The body of each POST is kept by path.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {
	private final File root;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, byte[]> posted = new ConcurrentHashMap<String, byte[]>();

	public GameServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.setExecutor(executor);
		server.start();
	}

	/** http://127.0.0.1:port followed by path. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The body of the last POST to path, or null. */
	public byte[] posted(String path) {
		return posted.get(path);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("POST".equals(exchange.getRequestMethod())) {
			posted.put(path, body);
		}
		File file = new File(root, path);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			int from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			data = Arrays.copyOfRange(data, from, data.length);
			status = 206;
		}
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
