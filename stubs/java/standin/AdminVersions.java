/*
 * Stand-in for the game's admin server: the version check. (To be filled: update check issue.)
 */
package standin;

import java.util.Map;

final class AdminVersions {
	private AdminVersions() {
	}

	static String answer(Map<String, String> query) {
		return "{\"errorNo\":1,\"data\":{}}";
	}

	static byte[] file(String path) {
		return null;
	}
}
