/*
 * Each request passes through handle, which logs it in requests and reads any POST body, then
 * answer, which routes it by host and path, and send. Any .png path or c0. host gets one generated
 * image; the comments host and the caching front's /cache?url= go to disqus; api.example records
 * device registrations; the feed redirector answers 301 to the article's url; requests with a json
 * parameter go to site. start must run first, since it loads the data and clears requests,
 * devices, posted and the hourly call log.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to and that can't be had here: the sites' JSON API
 * (article lists, one article, next pages, covers), the Disqus API (thread search, posts, comment
 * posting) and its caching front, the image CDN, the device registration server and the feed
 * redirector. It answers on 127.0.0.1:80, and over TLS on 443 (the registration server), by host
 * name and path, from the JSON files in stubs/server/data; stubs/hosts points the app's host names
 * at it.
 */
public final class StandInServer {

	/** Every request, as "host/path?query" ("https://host/path?query" over TLS), oldest first. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Registered devices: registration id to the fields posted. */
	public static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();
	/** Comment forms posted, oldest first. */
	public static final List<Map<String, String>> posted = new CopyOnWriteArrayList<Map<String, String>>();
	/** Disqus requests allowed within an hour before its hourly-limit message. */
	public static int disqusHourlyLimit = 1000;
	/** Most posts a Disqus page holds, whatever the limit asked. */
	public static int disqusPageSize = 5;

	private static final String DATA = "stubs/server/data/";
	private static final String LIMIT_MESSAGE = "You have exceeded your hourly limit of requests";
	private static final ObjectMapper json = new ObjectMapper();
	private static final Map<String, String> siteHosts = new LinkedHashMap<String, String>();
	static {
		siteHosts.put("www.site-one.example", "frandroid");
		siteHosts.put("www.site-two.example", "frawin");
		siteHosts.put("www.site-three.example", "iaddict");
		siteHosts.put("www.site-four.example", "fratizen");
	}

	private static HttpServer server;
	private static HttpsServer secureServer;
	private static List<Map<String, Object>> articles;
	private static Map<String, List<Map<String, Object>>> covers;
	private static List<Map<String, Object>> threads;
	private static List<Map<String, Object>> posts;
	private static final List<Long> disqusCalls = new ArrayList<Long>();
	private static byte[] png;

	private StandInServer() {
	}

	/** Loads the data anew and answers on 127.0.0.1:80, and over TLS on 443. */
	@SuppressWarnings("unchecked")
	public static synchronized void start() throws IOException, GeneralSecurityException {
		stop();
		articles = json.readValue(new File(DATA + "articles.json"), List.class);
		covers = json.readValue(new File(DATA + "covers.json"), Map.class);
		Map<String, List<Map<String, Object>>> disqus = json.readValue(new File(DATA + "disqus.json"), Map.class);
		threads = disqus.get("threads");
		posts = disqus.get("posts");
		disqusCalls.clear();
		requests.clear();
		devices.clear();
		posted.clear();
		// Every image URL gets this same 64×40 single-colour PNG, whatever it names, where a real
		// image CDN returns the stored picture.
		BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 40; y++)
				image.setRGB(x, y, 0x5B7FA6);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		png = out.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		// The registration server is reached over TLS, with the key that the JVM's javax.net.ssl
		// settings name and trust.
		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		secureServer.createContext("/", StandInServer::handle);
		secureServer.start();
	}

	/** Stops answering: requests then fail as with no network path to the servers. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			// secureServer is only created after server starts, so it is stopped here only when
			// server exists.
			secureServer.stop(0);
		}
		server = null;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			URI uri = exchange.getRequestURI();
			requests.add((exchange instanceof HttpsExchange ? "https://" : "") + host + uri);
			String body = "POST".equals(exchange.getRequestMethod())
					? new String(readAll(exchange.getRequestBody()), "UTF-8") : null;
			answer(exchange, host, uri.getRawPath(), uri.getRawQuery(), body);
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private static void answer(HttpExchange exchange, String host, String path, String query, String body) throws IOException {
		Map<String, String> params = parse(query);
		if (path.endsWith(".png") || host.startsWith("c0.")) {
			send(exchange, 200, "image/png", png);
		} else if (host.equals("comments.example")) {
			disqus(exchange, path, params, body);
		} else if (host.equals("www.global.example") && path.equals("/cache")) {
			URI target = URI.create(params.get("url"));
			requests.add(target.getHost() + target.getRawPath() + "?" + target.getRawQuery());
			disqus(exchange, target.getRawPath(), parse(target.getRawQuery()), null);
		} else if (host.equals("api.example")) {
			Map<String, String> fields = parse(body);
			if (path.endsWith("/register_device"))
				devices.put(fields.get("registration"), fields);
			else
				devices.remove(fields.get("registration"));
			send(exchange, 200, "text/plain", new byte[0]);
		} else if (host.equals("feedproxy.google.com")) {
			Map<String, Object> article = article(Integer.parseInt(path.replaceAll(".*\\D", "")));
			exchange.getResponseHeaders().set("Location", (String) article.get("url"));
			send(exchange, 301, "text/plain", new byte[0]);
		} else if (params.containsKey("json")) {
			site(exchange, host, path, params);
		} else {
			send(exchange, 200, "text/html", ("<html><body>" + host + path + "</body></html>").getBytes("UTF-8"));
		}
	}

	/** The sites' JSON API, as the request classes build its URLs. */
	private static void site(HttpExchange exchange, String host, String path, Map<String, String> params) throws IOException {
		String site = siteHosts.get(host);
		String call = params.get("json");
		Object result;
		if (call.equals("get_recent_posts") || call.equals("get_network_posts")) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> article : articles)
				if (call.equals("get_network_posts") || article.get("site").equals(site))
					list.add(article);
			Collections.sort(list, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return ((String) b.get("date")).compareTo((String) a.get("date"));
				}
			});
			int count = Integer.parseInt(params.getOrDefault("count", "10"));
			int from = Math.min(list.size(), (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * count);
			List<Object> page = new ArrayList<Object>();
			for (Map<String, Object> article : list.subList(from, Math.min(list.size(), from + count)))
				page.add(fields(article, params));
			result = Collections.singletonMap("posts", page);
		} else if (call.equals("get_post")) {
			result = Collections.singletonMap("post", fields(article(Integer.parseInt(params.get("id"))), params));
		} else if (call.equals("get_covers")) {
			result = covers.get(host);
		} else {
			// "<article url>/<n>?json=1": page n of a multi-page article
			int page = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
			String url = "http://" + host + path.substring(0, path.lastIndexOf('/'));
			Map<String, Object> article = null;
			for (Map<String, Object> candidate : articles)
				if (candidate.get("url").equals(url))
					article = candidate;
			Map<String, Object> pageArticle = new LinkedHashMap<String, Object>(article);
			pageArticle.put("content", ((List<?>) article.get("pages")).get(page - 2));
			result = Collections.singletonMap("post", fields(pageArticle, params));
		}
		send(exchange, 200, "application/json", json.writeValueAsBytes(result));
	}

	/** The fields a request asks for: include, exclude and custom_fields as the feed's API reads them. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> fields(Map<String, Object> article, Map<String, String> params) {
		Map<String, Object> result = new LinkedHashMap<String, Object>(article);
		result.remove("pages");
		if (params.containsKey("include"))
			result.keySet().retainAll(Arrays.asList(params.get("include").split(",")));
		if (params.containsKey("exclude"))
			result.keySet().removeAll(Arrays.asList(params.get("exclude").split(",")));
		if (result.containsKey("custom_fields")) {
			Map<String, Object> custom = new LinkedHashMap<String, Object>((Map<String, Object>) result.get("custom_fields"));
			custom.keySet().retainAll(Arrays.asList(params.getOrDefault("custom_fields", "").split(",")));
			result.put("custom_fields", custom);
		}
		return result;
	}

	private static Map<String, Object> article(int id) {
		for (Map<String, Object> article : articles)
			if (((Number) article.get("id")).intValue() == id)
				return article;
		throw new IllegalArgumentException("No article " + id);
	}

	/** The Disqus API: thread search, a thread's posts page by page, and posting a comment. */
	private static void disqus(HttpExchange exchange, String path, Map<String, String> params, String body) throws IOException {
		synchronized (disqusCalls) {
			long now = System.currentTimeMillis();
			while (!disqusCalls.isEmpty() && disqusCalls.get(0) < now - 3600000L)
				disqusCalls.remove(0);
			disqusCalls.add(now);
			if (disqusCalls.size() > disqusHourlyLimit) {
				send(exchange, 429, "application/json", json.writeValueAsBytes(reply(13, LIMIT_MESSAGE)));
				return;
			}
		}
		Object result;
		if (path.endsWith("/threads/list.json")) {
			List<Object> found = new ArrayList<Object>();
			for (Map<String, Object> thread : threads)
				for (String term : params.get("q").split(" "))
					if (thread.get("forum").equals(params.get("forum")) && ((String) thread.get("link")).contains(term) && !found.contains(thread))
						found.add(thread);
			result = reply(0, found);
		} else if (path.endsWith("/threads/listPosts.json")) {
			List<Map<String, Object>> thread = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> post : posts)
				if (post.get("thread").equals(params.get("thread")))
					thread.add(0, post);
			// A page holds at most disqusPageSize posts (5), even where Disqus itself honors a
			// limit up to 100. The cursor is a plain row offset: with 12 posts and cursor 5, rows
			// 5 to 9 are sent with next "10" and hasNext true.
			int size = Math.min(disqusPageSize, Integer.parseInt(params.getOrDefault("limit", "25")));
			int from = Integer.parseInt(params.getOrDefault("cursor", "0"));
			int to = Math.min(thread.size(), from + size);
			Map<String, Object> cursor = new LinkedHashMap<String, Object>();
			cursor.put("next", String.valueOf(to));
			cursor.put("hasNext", to < thread.size());
			Map<String, Object> page = reply(0, thread.subList(from, to));
			page.put("cursor", cursor);
			result = page;
		} else {
			Map<String, String> form = parse(body);
			posted.add(form);
			for (String field : new String[] { "author_name", "author_email", "message", "thread" })
				if (form.getOrDefault(field, "").trim().isEmpty()) {
					send(exchange, 400, "application/json", json.writeValueAsBytes(reply(2, "Invalid argument, '" + field + "'")));
					return;
				}
			Map<String, Object> post = new LinkedHashMap<String, Object>();
			// Posted comments join posts and show up in later listPosts calls until start reloads
			// the data.
			post.put("id", String.valueOf(6000 + posts.size()));
			post.put("thread", form.get("thread"));
			post.put("parent", form.containsKey("parent") ? Integer.valueOf(form.get("parent")) : null);
			post.put("message", "<p>" + form.get("message") + "</p>");
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			post.put("createdAt", utc.format(new Date()));
			Map<String, Object> author = new LinkedHashMap<String, Object>();
			author.put("name", form.get("author_name"));
			author.put("avatar", Collections.singletonMap("cache", "//c0.images.example/avatar/new.png"));
			post.put("author", author);
			posts.add(post);
			result = reply(0, post);
		}
		send(exchange, 200, "application/json", json.writeValueAsBytes(result));
	}

	private static Map<String, Object> reply(int code, Object response) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("code", code);
		reply.put("response", response);
		return reply;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&"))
				if (!pair.isEmpty()) {
					int equals = pair.indexOf('=');
					params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
							equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
