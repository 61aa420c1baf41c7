/*
 * Stand-in for the game server's Google Play purchase endpoints. (To be filled: purchase issue.)
 */
package standin;

import java.util.Map;

final class PlayPayments {
	private PlayPayments() {
	}

	static String answer(Map<String, String> query) {
		return "{\"errorNo\":1,\"data\":{}}";
	}
}
