/*
 * Stand-in for Facebook's Graph API (HTTPS on localhost), the sign-in service that the Facebook SDK
 * 3.23.1 calls for FacebookAccount. It holds users (profile, invitable friends, posts, the
 * permissions each has granted the app) and the access tokens issued to them, and answers me,
 * me/permissions, me/invitable_friends, me/feed and me/photos (multipart) from them, and a batch
 * (a POST to the root whose "batch" field lists relative requests) with one {"code", "body"} per
 * request, each answered by the same handlers with that request's token. The SDK's own reading of
 * the app object is served plainly; an unknown token or any other path gets a Graph error object.
 * The SDK calls https://graph.<domain>: a run sets Settings.setFacebookDomain("localhost:" +
 * GraphServer.start()), the hosts file stubs/hosts maps graph.localhost, and the server's key is the
 * key store that javax.net.ssl.trustStore names (made by keytool at build time, so the run also
 * trusts it).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphServer {
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static HttpsServer s_server;
	/** User id -> profile fields; user id -> invitable friends' ids; token -> user id; user id -> granted permissions. */
	private static final Map<String, Map<String, String>> s_users = new HashMap<String, Map<String, String>>();
	private static final Map<String, List<String>> s_friends = new HashMap<String, List<String>>();
	private static final Map<String, String> s_tokens = new HashMap<String, String>();
	private static final Map<String, List<String>> s_permissions = new HashMap<String, List<String>>();
	/** User id -> posts, each with "id", "message" and, for a photo, "picture" (the bytes). */
	private static final Map<String, List<Map<String, Object>>> s_posts = new HashMap<String, List<Map<String, Object>>>();

	private GraphServer() {
	}

	/** Starts the server once (on a free port, which it returns) and empties what it holds. */
	public static synchronized int start() throws Exception {
		s_users.clear();
		s_friends.clear();
		s_tokens.clear();
		s_permissions.clear();
		s_posts.clear();
		if (s_server == null) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, password);
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(factory.getKeyManagers(), null, null);
			s_server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
			s_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s_server.createContext("/", GraphServer::handle);
			s_server.start();
		}
		return s_server.getAddress().getPort();
	}

	public static synchronized void addUser(String id, String name, String gender, String locale, String email) {
		Map<String, String> user = new HashMap<String, String>();
		user.put("name", name);
		user.put("gender", gender);
		user.put("locale", locale);
		user.put("email", email);
		s_users.put(id, user);
		s_friends.put(id, new ArrayList<String>());
		s_permissions.put(id, new ArrayList<String>());
	}

	public static synchronized void addFriend(String id, String friendId) {
		s_friends.get(id).add(friendId);
	}

	/** Issues the token to the user, who grants the app the permissions (on top of those granted before). */
	public static synchronized void grant(String token, String id, String... permissions) {
		s_tokens.put(token, id);
		List<String> granted = s_permissions.get(id);
		for (String permission : permissions) {
			if (!granted.contains(permission)) {
				granted.add(permission);
			}
		}
	}

	public static synchronized List<Map<String, Object>> posts(String id) {
		return new ArrayList<Map<String, Object>>(s_posts.getOrDefault(id, new ArrayList<Map<String, Object>>()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>(GameServer.parse(exchange.getRequestURI().getRawQuery()));
		byte[] raw = exchange.getRequestBody().readAllBytes();
		if (raw.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
		}
		String body = new String(raw, StandardCharsets.ISO_8859_1);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
				int end = part.indexOf("\r\n\r\n");
				Matcher name = NAME.matcher(part);
				if (end > 0 && name.find()) {
					byte[] value = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
					params.put(name.group(1), part.substring(0, end).contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
				}
			}
		} else if (!body.isEmpty()) {
			params.putAll(GameServer.parse(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
		}
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "");
		String[] answer = answer(exchange.getRequestMethod(), path, params, exchange.getRequestHeaders().getFirst("Host"));
		byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Returns {status, JSON body}. */
	private static synchronized String[] answer(String method, String path, Map<String, Object> params, String host) {
		if ("POST".equals(method) && "/".equals(path) && params.containsKey("batch")) {
			return batch((String) params.get("batch"), (String) params.get("access_token"), host);
		}
		if ("GET".equals(method) && path.matches("/[^/]+") && !"/me".equals(path) && !params.containsKey("access_token")) {
			// The SDK reads the app object (its settings) with no user's token: an object with none of the fields set.
			return ok("{\"id\":" + q(path.substring(1)) + "}");
		}
		String token = (String) params.get("access_token");
		String id = s_tokens.get(token);
		if (id == null) {
			return error(400, 190, "OAuthException", "Invalid OAuth access token.");
		}
		Map<String, String> user = s_users.get(id);
		StringBuilder json = new StringBuilder();
		if ("GET".equals(method) && "/me".equals(path)) {
			json.append("{\"id\":").append(q(id));
			for (Map.Entry<String, String> field : user.entrySet()) {
				json.append(',').append(q(field.getKey())).append(':').append(q(field.getValue()));
			}
			return ok(json.append('}').toString());
		}
		if ("GET".equals(method) && "/me/permissions".equals(path)) {
			for (String permission : s_permissions.get(id)) {
				json.append(json.length() == 0 ? "" : ",").append("{\"permission\":").append(q(permission)).append(",\"status\":\"granted\"}");
			}
			return ok("{\"data\":[" + json + "]}");
		}
		if ("GET".equals(method) && "/me/invitable_friends".equals(path)) {
			for (String friend : s_friends.get(id)) {
				json.append(json.length() == 0 ? "" : ",").append("{\"id\":").append(q(friend))
						.append(",\"name\":").append(q(s_users.get(friend).get("name")))
						.append(",\"picture\":{\"data\":{\"url\":").append(q("https://" + host + "/" + friend + "/picture")).append("}}}");
			}
			return ok("{\"data\":[" + json + "]}");
		}
		if ("POST".equals(method) && ("/me/feed".equals(path) || "/me/photos".equals(path))) {
			if (!s_permissions.get(id).contains("publish_actions")) {
				return error(403, 200, "OAuthException", "(#200) The user hasn't authorized the application to perform this action");
			}
			List<Map<String, Object>> posts = s_posts.computeIfAbsent(id, key -> new ArrayList<Map<String, Object>>());
			Map<String, Object> post = new HashMap<String, Object>();
			post.put("id", id + "_" + (posts.size() + 1));
			post.put("message", params.get("message"));
			post.put("picture", params.get("picture"));
			posts.add(post);
			return ok("{\"id\":" + q((String) post.get("id")) + "}");
		}
		return error(400, 2500, "OAuthException", "Unknown path components: " + path);
	}

	/** Answers each request that the batch lists, with its own token or else the batch's. */
	private static String[] batch(String requests, String token, String host) {
		JSONArray answers = new JSONArray();
		try {
			JSONArray list = new JSONArray(requests);
			for (int i = 0; i < list.length(); i++) {
				JSONObject request = list.getJSONObject(i);
				String[] url = request.getString("relative_url").split("\\?", 2);
				Map<String, Object> params = new HashMap<String, Object>();
				if (token != null) {
					params.put("access_token", token);
				}
				params.putAll(GameServer.parse(url.length > 1 ? url[1] : null));
				params.putAll(GameServer.parse(request.optString("body", null)));
				String path = ("/" + url[0]).replaceFirst("^/v\\d+\\.\\d+", "");
				String[] answer = answer(request.optString("method", "GET"), path.isEmpty() ? "/" : path, params, host);
				answers.put(new JSONObject().put("code", Integer.parseInt(answer[0])).put("body", answer[1]));
			}
		} catch (JSONException e) {
			return error(400, 100, "GraphMethodException", "The batch parameter must be a JSON array: " + e.getMessage());
		}
		return ok(answers.toString());
	}

	private static String[] ok(String json) {
		return new String[] {"200", json};
	}

	private static String[] error(int status, int code, String type, String message) {
		return new String[] {String.valueOf(status), "{\"error\":{\"message\":" + q(message) + ",\"type\":" + q(type) + ",\"code\":" + code + "}}"};
	}

	private static String q(String text) {
		return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Graph API stand-in on https://graph.localhost:" + start());
	}
}
