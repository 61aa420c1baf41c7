/*
 * Stand-in for Twitter's API (plain HTTP on localhost), as twitter4j 4.0.7 calls it: OAuth 1.0a
 * request token, the authentication page, access token, users/show.json, statuses/update.json and
 * statuses/update_with_media.json (what StatusUpdate.setMedia(File) posts). twitter4j is pointed
 * here by src/test/resources/twitter4j.properties. Signatures are not checked, but every token is
 * mapped to its user, and an unknown token gets Twitter's 401 error. Users sign in on the
 * authentication page by screen name; their posts are kept in tweets().
 * Started by runs and tests with TwitterServer.start(); `main` runs it on its own.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterServer {
	public static final int PORT = 18090;
	public static final String BASE = "http://localhost:" + PORT;

	/** One posted status: its author, text and attached image (null without one). */
	public static final class Tweet {
		public final long id;
		public final long userId;
		public final String text;
		public final byte[] media;

		Tweet(long id, long userId, String text, byte[] media) {
			this.id = id;
			this.userId = userId;
			this.text = text;
			this.media = media;
		}
	}

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static HttpServer s_server;
	/** request token -> {secret, callback, verifier, screen name}; the last two once signed in. */
	private static final Map<String, String[]> s_requestTokens = new HashMap<String, String[]>();
	/** access token -> user id */
	private static final Map<String, Long> s_accessTokens = new HashMap<String, Long>();
	private static final Map<String, Long> s_userIds = new HashMap<String, Long>();
	private static final List<Tweet> s_tweets = new ArrayList<Tweet>();

	private TwitterServer() {
	}

	public static synchronized void start() throws IOException {
		if (s_server != null) {
			return;
		}
		s_server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		s_server.createContext("/", TwitterServer::handle);
		s_server.start();
	}

	public static synchronized List<Tweet> tweets() {
		return new ArrayList<Tweet>(s_tweets);
	}

	/** The user withdraws the app's access (Twitter's app settings): the user's tokens stop working. */
	public static synchronized void revoke(long userId) {
		s_accessTokens.values().removeIf(id -> id == userId);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> params = GameServer.parse(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> parts = type != null && type.startsWith("multipart/form-data") ? multipart(body, type) : null;
		if (parts == null) {
			params.putAll(GameServer.parse(new String(body, StandardCharsets.UTF_8)));
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			Matcher m = OAUTH_PARAM.matcher(authorization);
			while (m.find()) {
				params.put(m.group(1), GameServer.parse("v=" + m.group(2)).get("v"));
			}
		}
		String token = params.get("oauth_token");
		if (path.equals("/oauth/request_token")) {
			String secret = UUID.randomUUID().toString();
			token = UUID.randomUUID().toString();
			s_requestTokens.put(token, new String[] {secret, params.get("oauth_callback"), null, null});
			reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authenticate") && s_requestTokens.containsKey(token)) {
			authenticate(exchange, token, params);
		} else if (path.equals("/oauth/access_token") && s_requestTokens.containsKey(token)
				&& params.get("oauth_verifier") != null && params.get("oauth_verifier").equals(s_requestTokens.get(token)[2])) {
			String name = s_requestTokens.remove(token)[3];
			long userId = s_userIds.get(name);
			String access = userId + "-" + UUID.randomUUID().toString().replace("-", "");
			s_accessTokens.put(access, userId);
			reply(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&user_id=" + userId + "&screen_name=" + name);
		} else if (!s_accessTokens.containsKey(token)) {
			reply(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		} else if (path.equals("/1.1/users/show.json") && s_userIds.containsValue(Long.valueOf(params.get("user_id")))) {
			reply(exchange, 200, "application/json", user(Long.parseLong(params.get("user_id"))));
		} else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
			String text = parts != null ? new String(parts.get("status"), StandardCharsets.UTF_8) : params.get("status");
			// Tweet ids here count up from 1 in posting order, unlike Twitter, whose status ids
			// are large time-based numbers. A test that compares ids may pass here and fail
			// against Twitter.
			Tweet tweet = new Tweet(s_tweets.size() + 1, s_accessTokens.get(token), text, parts != null ? parts.get("media[]") : null);
			s_tweets.add(tweet);
			String created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
			reply(exchange, 200, "application/json", "{\"id\":" + tweet.id + ",\"id_str\":\"" + tweet.id + "\",\"created_at\":\""
					+ created + "\",\"text\":" + quote(text) + ",\"user\":" + user(tweet.userId) + "}");
		} else {
			reply(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	/**
	 * The sign-in page: shown as a form; sent back with a screen_name it signs that user in (new
	 * names become new users) and redirects to the app's callback with a verifier; sent back with
	 * cancel it redirects with denied instead.
	 */
	private static void authenticate(HttpExchange exchange, String token, Map<String, String> params) throws IOException {
		String[] request = s_requestTokens.get(token);
		String name = params.get("screen_name");
		String location;
		if (params.containsKey("cancel")) {
			location = request[1] + "?denied=" + token;
		} else if (name != null && !name.isEmpty()) {
			s_userIds.putIfAbsent(name, 1000L + s_userIds.size());
			request[2] = UUID.randomUUID().toString();
			request[3] = name;
			location = request[1] + "?oauth_token=" + token + "&oauth_verifier=" + request[2];
		} else {
			reply(exchange, 200, "text/html", "<html><body><form action=\"/oauth/authenticate\">"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
					+ "<input name=\"screen_name\"><input type=\"submit\" name=\"allow\" value=\"Sign in\">"
					+ "<input type=\"submit\" name=\"cancel\" value=\"Cancel\"></form></body></html>");
			return;
		}
		exchange.getResponseHeaders().set("Location", location);
		reply(exchange, 302, "text/plain", "");
	}

	private static String user(long id) {
		String name = null;
		for (Map.Entry<String, Long> entry : s_userIds.entrySet()) {
			if (entry.getValue() == id) {
				name = entry.getKey();
			}
		}
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"name\":" + quote(name) + ",\"screen_name\":" + quote(name)
				+ ",\"profile_image_url\":\"" + BASE + "/profile_images/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8)
				+ "_normal.png\"}";
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(byte[] body, String type) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (end > 0 && name.find()) {
				parts.put(name.group(1), part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Twitter API stand-in on " + BASE);
	}
}
