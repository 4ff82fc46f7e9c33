/*
 * Stand-in for an OPDS (Atom) online catalog server, which cannot be had. Every feed is built from the EPUB files of one
 * folder (title, author, summary and cover read from each book's OPF), in the form OnlineCatalogActivity, FeedParser,
 * MyBookInfoActivity and BookDownloaderService read:
 *   /opds[?page=k]          root: sub-catalogs, a web page, then the books; rel="next" while more pages, rel="search"
 *   /opds/authors           sub-catalog: one entry per author, each to /opds/author?name=...
 *   /opds/author?name=A     the books of A          /opds/search?q=T    books whose title or author contains T
 *   /opds/about.html        a web page              /opds/cover|thumb/F.png, /opds/get/F   images and the .epub
 *   /opds/private/...       the same catalog behind a login: 401 with Stanza-Authentication-Prompt until valid Basic
 *                           credentials or the SESSION cookie it sets with the first answer arrive
 * Usage: java stubs/CatalogServer.java [port (8322; 0 = any free)] [folder (stubs/books)] [user (reader)] [password (secret)]
 * Prints "port N" once listening.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CatalogServer {
	static final int PAGE = 3;
	static final String ATOM = "application/atom+xml";
	static File folder;
	static String account;
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();

	record Book(File file, String title, String author, String summary, byte[] cover) {
		String name() {
			return URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20");
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : "8322");
		folder = new File(args.length > 1 ? args[1] : "stubs/books");
		if (!folder.isDirectory())
			throw new IllegalArgumentException("no book folder " + folder + "; give one: java stubs/CatalogServer.java PORT FOLDER");
		account = (args.length > 2 ? args[2] : "reader") + ":" + (args.length > 3 ? args[3] : "secret");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/opds", x -> {
			try {
				handle(x);
			} catch (Exception e) {
				send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("port " + server.getAddress().getPort());
	}

	static void handle(HttpExchange x) throws Exception {
		String path = x.getRequestURI().getPath(), origin = "http://" + x.getRequestHeaders().getFirst("Host");
		boolean members = path.startsWith("/opds/private");
		String rest = path.substring(members ? 13 : 5), base = origin + path.substring(0, members ? 13 : 5);
		List<Book> books = books();
		if (members && !allowed(x)) {
			String prompt = "Members\u2019 shelf of " + x.getRequestHeaders().getFirst("Host") + ": sign in to read " + count(books.size(), "book");
			x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"members\"");
			x.getResponseHeaders().set("Stanza-Authentication-Prompt", new String(prompt.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
			send(x, 401, "text/plain", prompt.getBytes(StandardCharsets.UTF_8));
			return;
		}
		List<String> entries = new ArrayList<>();
		String q = param(x, "q"), name = param(x, "name");
		if (rest.isEmpty() || rest.equals("/")) {
			Set<String> authors = new TreeSet<>();
			books.forEach(b -> authors.add(b.author()));
			entries.add(entry("Authors", count(authors.size(), "author") + ": " + String.join(", ", authors), ATOM, base + "/authors"));
			if (!members)
				entries.add(entry("Members\u2019 shelf", "Sign in to read the " + count(books.size(), "book") + " here", ATOM, base + "/private"));
			entries.add(entry("About this catalog", "A web page listing the " + count(books.size(), "book"), "text/html", base + "/about.html"));
		} else if (rest.equals("/authors")) {
			for (String author : new TreeSet<>(books.stream().map(Book::author).toList())) {
				int n = (int) books.stream().filter(b -> b.author().equals(author)).count();
				entries.add(entry(author, count(n, "book"), ATOM, base + "/author?name=" + URLEncoder.encode(author, StandardCharsets.UTF_8)));
			}
		} else if (rest.equals("/about.html")) {
			StringBuilder html = new StringBuilder("<html><head><title>About this catalog</title></head><body><h1>")
				.append(esc(x.getRequestHeaders().getFirst("Host"))).append("</h1><p>").append(count(books.size(), "book")).append(":</p><ul>");
			for (Book b : books)
				html.append("<li><a href=\"").append(base).append("/get/").append(b.name()).append("\">").append(esc(b.title()))
					.append("</a> by ").append(esc(b.author())).append("</li>");
			send(x, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
			return;
		} else if (rest.startsWith("/cover/") || rest.startsWith("/thumb/") || rest.startsWith("/get/")) {
			String file = rest.substring(rest.indexOf('/', 1) + 1);
			for (Book b : books) {
				if (!file.equals(b.file().getName() + (rest.startsWith("/get/") ? "" : ".png")))
					continue;
				if (rest.startsWith("/get/"))
					send(x, 200, "application/epub+zip", Files.readAllBytes(b.file().toPath()));
				else
					send(x, 200, "image/png", rest.startsWith("/cover/") ? b.cover() : png(b.cover(), 75, b.title()));
				return;
			}
			send(x, 404, "text/plain", (path + ": no such book").getBytes(StandardCharsets.UTF_8));
			return;
		} else if (!rest.equals("/search") && !rest.equals("/author")) {
			send(x, 404, "text/plain", (path + ": not here").getBytes(StandardCharsets.UTF_8));
			return;
		}
		for (Book b : books) {
			if (rest.isEmpty() || rest.equals("/") || (rest.equals("/author") && b.author().equals(name)) || (rest.equals("/search")
					&& (b.title() + "\n" + b.author()).toLowerCase().contains(q.toLowerCase())))
				entries.add(bookEntry(b, origin, base));
		}
		feed(x, origin + path, base, entries);
	}

	static boolean allowed(HttpExchange x) {
		String auth = x.getRequestHeaders().getFirst("Authorization"), cookie = x.getRequestHeaders().getFirst("Cookie");
		for (String part : (cookie == null ? "" : cookie).split(";")) {
			if (part.trim().startsWith("SESSION=") && sessions.contains(part.trim().substring(8)))
				return true;
		}
		if (auth == null || !auth.startsWith("Basic ") || !account.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)))
			return false;
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		x.getResponseHeaders().set("Set-Cookie", "SESSION=" + session + "; Path=/");
		return true;
	}

	static String param(HttpExchange x, String key) {
		String query = x.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(key + "="))
				return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
		}
		return "";
	}

	static void feed(HttpExchange x, String self, String base, List<String> entries) throws IOException {
		String page = param(x, "page"), query = x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery();
		int p = page.isEmpty() ? 1 : Integer.parseInt(page), from = Math.min((p - 1) * PAGE, entries.size()), to = Math.min(from + PAGE, entries.size());
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<id>")
			.append(esc(self)).append("</id><title>").append(esc(x.getRequestHeaders().getFirst("Host"))).append(" catalog</title><updated>")
			.append(Instant.now()).append("</updated>\n").append(link("search", ATOM, base + "/search?q={searchTerms}", ""));
		if (to < entries.size()) {
			String others = query.replaceAll("(^|&)page=[^&]*", "").replaceFirst("^&", "");
			s.append(link("next", ATOM, self + "?" + (others.isEmpty() ? "" : others + "&") + "page=" + (p + 1), ""));
		}
		entries.subList(from, to).forEach(s::append);
		send(x, 200, ATOM + ";profile=opds-catalog;charset=utf-8", s.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	static String entry(String title, String summary, String type, String href) {
		return "<entry><title>" + esc(title) + "</title><id>" + esc(href) + "</id><updated>" + Instant.now() + "</updated>"
			+ "<content type=\"text\">" + esc(summary) + "</content>" + link("", type, href, "") + "</entry>\n";
	}

	static String bookEntry(Book b, String origin, String base) {
		return "<entry><title>" + esc(b.title()) + "</title><id>urn:book:" + esc(b.name()) + "</id><updated>"
			+ Instant.ofEpochMilli(b.file().lastModified()) + "</updated><author><name>" + esc(b.author()) + "</name></author>"
			+ "<content type=\"text\">" + esc(b.summary()) + "</content><recommend>EPUB, " + Math.max(1, b.file().length() / 1024)
			+ " KB</recommend>" + link("x-stanza-cover-image-thumbnail", "image/png", origin + "/opds/thumb/" + b.name() + ".png", "")
			+ link("x-stanza-cover-image", "image/png", origin + "/opds/cover/" + b.name() + ".png", "")
			+ link("http://opds-spec.org/acquisition", "application/epub+zip", base + "/get/" + b.name(), "")
			+ link("related", ATOM, base + "/author?name=" + URLEncoder.encode(b.author(), StandardCharsets.UTF_8), "More by " + b.author())
			+ "</entry>\n";
	}

	static String link(String rel, String type, String href, String title) {
		return "<link" + (rel.isEmpty() ? "" : " rel=\"" + rel + "\"") + " type=\"" + type + "\" href=\"" + esc(href) + "\""
			+ (title.isEmpty() ? "" : " title=\"" + esc(title) + "\"") + "/>";
	}

	static List<Book> books() throws Exception {
		File[] files = folder.listFiles((dir, n) -> n.toLowerCase().endsWith(".epub"));
		Arrays.sort(files);
		List<Book> books = new ArrayList<>();
		for (File f : files) {
			try (ZipFile zip = new ZipFile(f)) {
				String opfPath = ((Element) xml(zip, "META-INF/container.xml").getElementsByTagNameNS("*", "rootfile").item(0)).getAttribute("full-path");
				Document opf = xml(zip, opfPath);
				String dir = opfPath.substring(0, opfPath.lastIndexOf('/') + 1), coverId = "", first = "", cover = "";
				String firstId = ((Element) opf.getElementsByTagNameNS("*", "itemref").item(0)).getAttribute("idref");
				NodeList metas = opf.getElementsByTagNameNS("*", "meta"), items = opf.getElementsByTagNameNS("*", "item");
				for (int i = 0; i < metas.getLength(); i++) {
					if (((Element) metas.item(i)).getAttribute("name").equals("cover"))
						coverId = ((Element) metas.item(i)).getAttribute("content");
				}
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					String href = dir + URLDecoder.decode(item.getAttribute("href"), StandardCharsets.UTF_8);
					if (item.getAttribute("id").equals(coverId) || item.getAttribute("properties").contains("cover-image"))
						cover = href;
					if (item.getAttribute("id").equals(firstId))
						first = href;
				}
				String title = text(opf, "title", f.getName()), summary = text(opf, "description", "");
				if (summary.isEmpty() && !first.isEmpty()) {
					String body = new String(zip.getInputStream(zip.getEntry(first)).readAllBytes(), StandardCharsets.UTF_8);
					summary = body.replaceAll("(?s)<head.*?</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
					summary = summary.substring(0, Math.min(300, summary.length()));
				}
				byte[] image = cover.isEmpty() || zip.getEntry(cover) == null ? null : zip.getInputStream(zip.getEntry(cover)).readAllBytes();
				books.add(new Book(f, title, text(opf, "creator", "Unknown author"), summary, png(image, 240, title)));
			}
		}
		return books;
	}

	static Document xml(ZipFile zip, String name) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(name)));
	}

	static String text(Document doc, String name, String fallback) {
		NodeList nodes = doc.getElementsByTagNameNS("*", name);
		String text = nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
		return text.isEmpty() ? fallback : text;
	}

	/** The image scaled to the given width as PNG, or, if there is none it can read, a cover showing the title. */
	static byte[] png(byte[] image, int width, String title) throws IOException {
		BufferedImage source = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
		int height = source == null ? width * 3 / 2 : Math.max(1, source.getHeight() * width / source.getWidth());
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setColor(new Color(90, 60, 40));
		g.fillRect(0, 0, width, height);
		if (source != null)
			g.drawImage(source, 0, 0, width, height, null);
		else {
			g.setColor(Color.WHITE);
			g.drawString(title, 4, height / 2);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(result, "png", out);
		return out.toByteArray();
	}

	static String count(int n, String thing) {
		return n + " " + thing + (n == 1 ? "" : "s");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}
}
