// Stand-in for the online track catalogue (https://api.soundcloud.com/tracks/), a server that can't
// be had here. It serves the audio files of one folder over HTTPS on 127.0.0.1:443:
//   GET /tracks/?client_id=ID&q=TEXT&limit=N  the files whose names contain TEXT (any case), at most
//       N, as [{"title": name without extension, "stream_url": "https://HOST/tracks/<n>/stream"}]
//   GET /tracks/<n>/stream?client_id=ID       the bytes of file n, with their Content-Length
// Both answer 401 without a client_id; anything else is 404.
// Run: java stubs/server/catalogue/CatalogueServer.java FOLDER KEYSTORE.p12 PASSWORD
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CatalogueServer {
	public static HttpsServer start(final File folder, String keyStore, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange, folder);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		File[] files = folder.listFiles(File::isFile);
		if (files == null) files = new File[0];
		Arrays.sort(files);
		boolean search = path.equals("/tracks") || path.equals("/tracks/");
		boolean stream = parts.length == 4 && parts[1].equals("tracks") && parts[3].equals("stream") && parts[2].matches("\\d+") && Integer.parseInt(parts[2]) < files.length;
		if (!search && !stream) {
			send(exchange, 404, new byte[0]);
		} else if (query.getOrDefault("client_id", "").isEmpty()) {
			send(exchange, 401, new byte[0]);
		} else if (stream) {
			send(exchange, 200, Files.readAllBytes(files[Integer.parseInt(parts[2])].toPath()));
		} else {
			String q = query.getOrDefault("q", "").toLowerCase();
			int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
			StringBuilder json = new StringBuilder("[");
			int count = 0;
			for (int n = 0; n < files.length && count < limit; n++) {
				String name = files[n].getName();
				if (!name.toLowerCase().contains(q)) continue;
				String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
				String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/tracks/" + n + "/stream";
				// Each entry carries only title and stream_url, whereas the SoundCloud API's track
				// objects also carry id, duration, user and more.
				json.append(count++ == 0 ? "" : ",").append("{\"title\":").append(quote(title)).append(",\"stream_url\":").append(quote(url)).append('}');
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			send(exchange, 200, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), args[1], args[2]);
		System.out.println("Catalogue stand-in serving " + args[0] + " on https://127.0.0.1:443");
	}
}
