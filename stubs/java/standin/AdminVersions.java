/*
 * Stand-in for the game's admin server: the version check and the package download. It holds the
 * newest version in stubs/data/admin-versions.json (read from the working directory on every
 * request) and serves that version's package file from stubs/data under /download/<file>.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdminVersions {
	private static final Path DATA = Paths.get("stubs", "data");

	private AdminVersions() {
	}

	/** type=client&name=version: the newest version's details when it is newer than the client's version. */
	static String answer(Map<String, String> query) {
		String newest = newest();
		if (!"version".equals(query.get("name")) || compare(value(newest, "verName"), query.get("version")) <= 0) {
			return "{\"errorNo\":1,\"data\":{}}";
		}
		StringBuilder data = new StringBuilder();
		for (String key : new String[] {"forceUpdate", "verContent", "verName", "forceOffline"}) {
			data.append('"').append(key).append("\":\"").append(value(newest, key)).append("\",");
		}
		return "{\"errorNo\":0,\"data\":{" + data + "\"verUrl\":\"" + GameServer.BASE + "/download/" + value(newest, "file") + "\"}}";
	}

	/** The newest version's package file, or null for any other path. */
	static byte[] file(String path) {
		String file = value(newest(), "file");
		try {
			return path.equals("/download/" + file) ? Files.readAllBytes(DATA.resolve(file)) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static String newest() {
		try {
			return new String(Files.readAllBytes(DATA.resolve("admin-versions.json")), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A string member of the flat JSON object, still JSON-escaped. */
	private static String value(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	/** Compares dotted version names number by number; a missing part counts as 0. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
