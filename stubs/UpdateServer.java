/*
 * Stand-in for epubReader's update-check server, which cannot be had. CheckUpdateTask (About) and TabLoaderTask (library
 * start) ask GET /update?t=c&current_version=V&client_name=epubReader and split the answer "status;version;url;notes":
 * status 1 when the configured latest version is newer than V (dotted numbers), else 0. The url serves the configured
 * update file (BookDownloaderService saves it as an .apk).
 * Usage: java stubs/UpdateServer.java [port (8321; 0 = any free)] [latest version (1.1)] [update file] [notes]
 * or the same as -Dupdate.port, -Dupdate.version, -Dupdate.file, -Dupdate.notes. Prints "port N" once listening.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
	static String version, file, notes;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(arg(args, 0, "update.port", "8321"));
		version = arg(args, 1, "update.version", "1.1");
		file = arg(args, 2, "update.file", "");
		notes = arg(args, 3, "update.notes", "");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/update", UpdateServer::handle);
		server.start();
		System.out.println("port " + server.getAddress().getPort());
	}

	static String arg(String[] args, int i, String property, String fallback) {
		return args.length > i ? args[i] : System.getProperty(property, fallback);
	}

	static void handle(HttpExchange x) throws java.io.IOException {
		String path = x.getRequestURI().getPath(), current = null;
		String query = x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery();
		for (String pair : query.split("&")) {
			if (pair.startsWith("current_version="))
				current = URLDecoder.decode(pair.substring(16), StandardCharsets.UTF_8);
		}
		File update = new File(file);
		if (path.equals("/update") && current != null) {
			String url = "http://" + x.getRequestHeaders().getFirst("Host") + "/update/epubReader" + version + ".apk";
			String text = notes.length() > 0 ? notes : update.isFile()
				? "Version " + version + ", " + update.length() + " bytes (" + update.getName() + ")" : "Version " + version;
			String answer = (compare(version, current) > 0 ? "1" : "0") + ";" + version + ";" + url + ";" + text.replace(';', ',');
			send(x, 200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/update/") && update.isFile()) {
			send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(update.toPath()));
		} else {
			send(x, path.equals("/update") ? 400 : 404, "text/plain", (path + ": not here").getBytes(StandardCharsets.UTF_8));
		}
	}

	static int compare(String a, String b) {
		String[] p = a.split("\\."), q = b.split("\\.");
		for (int i = 0; i < Math.max(p.length, q.length); i++) {
			int d = Integer.compare(number(p, i), number(q, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	static int number(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws java.io.IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}
}
