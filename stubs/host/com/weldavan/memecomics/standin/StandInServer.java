/*
 * Stand-in for www.reddit.com, ssl.reddit.com, i.imgur.com and i.qkme.me, used by the tests and the
 * start command. It serves made-up data from stubs/data/reddit.json (system property standin.data):
 * HTTPS on 127.0.0.1:443 for the two reddit hosts, plain HTTP on 127.0.0.1:80 for the image hosts,
 * routed by the Host header. Only the calls RedditClient makes are answered; anything else is a 404.
 */
package com.weldavan.memecomics.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final String PASSWORD = "standin";
	/**
	 * Reddit honors a limit parameter on listings, but this server ignores it and always pages by
	 * 25.
	 */
	private static final int PAGE = 25;
	/**
	 * Only these four sorts, in two path forms, are matched. Reddit's t parameter, which sets the
	 * time window for top, is never read, so top here ranks every post in the sub.
	 */
	private static final Pattern LISTING = Pattern.compile("/r/(\\w+)/(?:(hot|new|controversial|top)/)?\\.json");
	private static final Pattern IMGUR = Pattern.compile("http://(?:i\\.)?imgur\\.com/([A-Za-z0-9]+)(?:\\.png)?");
	private static final Pattern QKME = Pattern.compile("http://(?:i\\.)?qkme\\.me/([A-Za-z0-9]+)(?:\\.jpg)?(?:\\?.*)?");
	private static final Pattern IMAGE = Pattern.compile("/([A-Za-z0-9]+?)(l?)\\.(png|jpg)");
	// The sorts use each post's numbers from the data file, not the votes, so a vote never moves a
	// post to another page. Ties go by id.
	private static final Map<String, Comparator<Item>> SORTS = Map.of(
			"hot", by(p -> Math.signum(p.ups - p.downs) * Math.log10(Math.max(Math.abs(p.ups - p.downs), 1)) + p.created_utc / 45000.0),
			"new", by(p -> p.created_utc),
			"controversial", by(p -> (p.ups + p.downs) / (Math.abs(p.ups - p.downs) + 1.0)),
			"top", by(p -> p.ups - p.downs));

	private static StandInServer instance;

	// Shapes of stubs/data/reddit.json
	private static class Data {
		List<Account> accounts;
		Map<String, List<Item>> subreddits;
	}

	private static class Account {
		String user, password, id;
		long created_utc;
		int link_karma, comment_karma;
	}

	private static class Item {
		String id, title, url, author, domain, selftext;
		long created_utc;
		int ups, downs, num_comments;
	}

	private record Session(Account account, String modhash) {}

	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Boolean> votes = new ConcurrentHashMap<>(); // "user post" -> up/down
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final Map<String, List<Item>> sorted = new HashMap<>(); // "sub sort" -> posts
	private final Map<String, Item> posts = new HashMap<>(); // t3_ name -> post
	private final Set<String> imgurIds = new HashSet<>(), qkmeIds = new HashSet<>();
	private Data data;
	private boolean serving;

	private StandInServer() {
	}

	/**
	 * Starts the server once per class loader and returns it. When the ports are already taken
	 * (another class loader in this JVM started its own copy) the BindException is swallowed and
	 * the instance returned does not serve.
	 */
	public static synchronized StandInServer start() {
		if (instance == null) {
			StandInServer server = new StandInServer();
			try {
				server.serve();
			} catch (BindException e) {
				System.err.println("StandInServer: ports 80/443 taken, using the server already running (" + e.getMessage() + ")");
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalStateException("StandInServer could not start", e);
			}
			instance = server;
		}
		return instance;
	}

	public static void main(String[] args) throws InterruptedException {
		if (!start().serving) {
			System.exit(1);
		}
		System.out.println("StandInServer: https://127.0.0.1:443 and http://127.0.0.1:80");
		Thread.currentThread().join();
	}

	/**
	 * The vote recorded for user on postName (t3_...): true up, false down, null none.
	 */
	public Boolean recordedVote(String user, String postName) {
		return votes.get(user + " " + postName);
	}

	private void serve() throws IOException, GeneralSecurityException {
		load(System.getProperty("standin.data", "stubs/data/reddit.json"));
		String keystore = System.getProperty("standin.keystore");
		if (keystore == null) {
			throw new IllegalStateException("system property standin.keystore is not set");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		} catch (IOException e) {
			https.stop(0);
			throw e;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		System.setProperty("java.awt.headless", "true");
		for (HttpServer server : List.of(https, http)) {
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		serving = true;
	}

	private void load(String path) throws IOException {
		try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			data = gson.fromJson(in, Data.class);
		}
		data.subreddits.forEach((sub, items) -> {
			for (Item p : items) {
				posts.put("t3_" + p.id, p);
				Matcher m;
				if ((m = IMGUR.matcher(p.url)).matches()) {
					imgurIds.add(m.group(1));
				} else if ((m = QKME.matcher(p.url)).matches()) {
					qkmeIds.add(m.group(1));
				}
			}
			SORTS.forEach((sort, order) -> sorted.put(sub + " " + sort, items.stream().sorted(order).toList()));
		});
	}

	private static Comparator<Item> by(ToDoubleFunction<Item> key) {
		return Comparator.comparingDouble(key).reversed().thenComparing(p -> p.id);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			boolean secure = ex instanceof HttpsExchange, get = method.equals("GET"), post = method.equals("POST");
			Map<String, String> form = post ? parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
			Matcher listing = LISTING.matcher(path);
			if (secure && host.equals("ssl.reddit.com") && post && path.equals("/api/login")) {
				login(ex, form);
			} else if (secure && host.equals("www.reddit.com") && get && listing.matches() && data.subreddits.containsKey(listing.group(1))) {
				Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
				String sort = query.getOrDefault("sort", listing.group(2) == null ? "hot" : listing.group(2));
				sendJson(ex, listing(session(ex), listing.group(1), SORTS.containsKey(sort) ? sort : "hot", query.get("after")));
			} else if (secure && host.equals("www.reddit.com") && get && path.equals("/api/me.json")) {
				sendJson(ex, me(session(ex)));
			} else if (secure && host.equals("www.reddit.com") && post && path.equals("/api/vote")) {
				sendJson(ex, vote(session(ex), form));
			} else if (!secure && get && (host.equals("i.imgur.com") || host.equals("i.qkme.me"))) {
				image(ex, host, path);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void login(HttpExchange ex, Map<String, String> form) throws IOException {
		Account account = data.accounts.stream().filter(a -> a.user.equals(form.get("user"))).findFirst().orElse(null);
		if (account == null) {
			sendJson(ex, errors(List.of("USER_DOESNT_EXIST", "that user doesn't exist", "user")));
		} else if (!account.password.equals(form.get("passwd"))) {
			sendJson(ex, errors(List.of("WRONG_PASSWORD", "invalid password", "passwd")));
		} else {
			String id = token(20), modhash = token(16);
			sessions.put(id, new Session(account, modhash));
			ex.getResponseHeaders().add("Set-Cookie", "reddit_session=" + id + "; Domain=.reddit.com; Path=/");
			sendJson(ex, map("json", map("errors", List.of(), "data", map("modhash", modhash, "cookie", id))));
		}
	}

	private Map<String, Object> listing(Session session, String sub, String sort, String after) {
		List<Item> items = sorted.get(sub + " " + sort);
		int from = 0;
		if (after != null && !after.isEmpty()) {
			from = items.indexOf(posts.get(after)) + 1;
			if (from == 0) {
				from = items.size(); // a post not in this listing: nothing follows it
			}
		}
		List<Object> children = new ArrayList<>();
		for (Item p : items.subList(from, Math.min(from + PAGE, items.size()))) {
			children.add(map("kind", "t3", "data", post(session, sub, p)));
		}
		String last = from + PAGE < items.size() ? "t3_" + items.get(from + PAGE - 1).id : null;
		return map("kind", "Listing", "data", map("modhash", session == null ? "" : session.modhash(),
				"after", last, "before", null, "children", children));
	}

	private Map<String, Object> post(Session session, String sub, Item p) {
		String name = "t3_" + p.id;
		int ups = p.ups, downs = p.downs;
		for (Account a : data.accounts) {
			Boolean v = votes.get(a.user + " " + name);
			ups += Boolean.TRUE.equals(v) ? 1 : 0;
			downs += Boolean.FALSE.equals(v) ? 1 : 0;
		}
		boolean self = p.domain.startsWith("self.");
		return map("name", name, "id", p.id, "title", p.title, "url", p.url, "author", p.author, "domain", p.domain,
				"subreddit", sub, "subreddit_id", "t5_" + Integer.toString(sub.hashCode() & 0xfffff, 36),
				"thumbnail", self ? "self" : "default", "created_utc", p.created_utc, "num_comments", p.num_comments,
				"ups", ups, "downs", downs, "score", ups - downs,
				"likes", session == null ? null : votes.get(session.account().user + " " + name),
				"selftext", p.selftext, "selftext_html", p.selftext.isEmpty() ? null : "&lt;div class=\"md\"&gt;&lt;p&gt;"
						+ p.selftext + "&lt;/p&gt;&lt;/div&gt;",
				"saved", false, "is_self", self);
	}

	private Map<String, Object> me(Session session) {
		if (session == null) {
			return Map.of();
		}
		Account a = session.account();
		return map("kind", "t2", "data", map("name", a.user, "modhash", session.modhash(), "created_utc", a.created_utc,
				"link_karma", a.link_karma, "comment_karma", a.comment_karma, "has_mail", false, "is_gold", false,
				"is_mod", false, "id", a.id));
	}

	private Map<String, Object> vote(Session session, Map<String, String> form) {
		if (session == null || !session.modhash().equals(form.get("uh"))) {
			return errors(Arrays.asList("USER_REQUIRED", "please login to do that", null));
		}
		String name = form.getOrDefault("id", ""), dir = form.getOrDefault("dir", "");
		if (!posts.containsKey(name)) {
			return errors(List.of("INVALID_ID", "that thing doesn't exist", "id"));
		}
		String key = session.account().user + " " + name;
		switch (dir) {
			case "1" -> votes.put(key, true);
			case "-1" -> votes.put(key, false);
			case "0" -> votes.remove(key);
			default -> {
				return errors(List.of("INVALID_OPTION", "that option is not valid", "dir"));
			}
		}
		return Map.of();
	}

	private void image(HttpExchange ex, String host, String path) throws IOException {
		Matcher m = IMAGE.matcher(path);
		boolean imgur = host.equals("i.imgur.com");
		// Imgur also serves other size suffixes, but only l is accepted here, and a qkme path
		// takes no suffix at all.
		if (!m.matches() || !m.group(3).equals(imgur ? "png" : "jpg") || !(imgur ? imgurIds : qkmeIds).contains(m.group(1))
				|| (!imgur && !m.group(2).isEmpty())) {
			send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// On imgur the l suffix means the large thumbnail of up to 640 pixels, but here it gives
		// the 160 by 120 picture, and no suffix gives 480 by 360.
		boolean small = !m.group(2).isEmpty();
		byte[] bytes = images.computeIfAbsent(host + path, k -> draw(m.group(1), small ? 160 : 480, small ? 120 : 360, m.group(3)));
		send(ex, 200, imgur ? "image/png" : "image/jpeg", bytes);
	}

	/** A solid background with one contrasting rectangle or oval, both picked from the id. */
	private static byte[] draw(String id, int w, int h, String format) {
		int hash = id.hashCode() * 0x9E3779B9;
		float hue = (hash & 0xff) / 256f;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(hue, 0.45f, 0.95f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.getHSBColor(hue + 0.5f, 0.8f, 0.4f));
		int sw = w * (3 + (hash >>> 8 & 3)) / 8, sh = h * (3 + (hash >>> 10 & 3)) / 8;
		int x = (w - sw) * (hash >>> 12 & 7) / 7, y = (h - sh) * (hash >>> 15 & 7) / 7;
		if ((hash >>> 18 & 1) == 0) {
			g.fillRect(x, y, sw, sh);
		} else {
			g.fillOval(x, y, sw, sh);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private Session session(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split("[;,]")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("reddit_session")) {
					Session s = sessions.get(kv[1].replace("\"", ""));
					if (s != null) {
						return s;
					}
				}
			}
		}
		return null;
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static Map<String, Object> errors(List<String> error) {
		return Map.of("json", Map.of("errors", List.of(error)));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	private void sendJson(HttpExchange ex, Object body) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}
}
