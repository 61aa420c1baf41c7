/*
 * Stand-in for the game server's Google Play purchase endpoints (the "platapi" address that the
 * game hands to the purchase module): GET ?type=google_play_payment&name=order_success |
 * consume_success | cancel_order, each signed with an MD5 "key" as GooglePayRequest builds it.
 * Orders live in memory; newOrder(sku) is the game's own order creation (done by the native game
 * before a buy). Served by GameServer (GameServer.start()).
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class PlayPayments {
	/**
	 * The riki that each sku buys: the catalogue of products on sale (PlayBilling sells these
	 * alone). NCS_vip is a non-consumable item, which the game keeps and never consumes.
	 */
	static final Map<String, Integer> RIKI = Map.of("riki_100", 100, "riki_550", 550, "riki_1200", 1200, "NCS_vip", 0);
	/** The secret each request is signed with, by request name. */
	private static final Map<String, String> SECRETS = new HashMap<String, String>(Map.of(
			"order_success", "VERIFY_ORDER_SECRET_PLACEHOLDER",
			"consume_success", "CONSUME_SECRET_PLACEHOLDER",
			"cancel_order", "CANCEL_ORDER_SECRET_PLACEHOLDER"));
	private static final Map<String, String[]> ORDERS = new HashMap<String, String[]>();
	private static int s_orders;

	private PlayPayments() {
	}

	/** Creates an order for the sku and returns its id (the purchase's payload). */
	public static synchronized String newOrder(String sku) {
		String id = "RK" + System.currentTimeMillis() + "-" + (++s_orders);
		ORDERS.put(id, new String[] {sku, "new"});
		return id;
	}

	/** The order's state: new, paid, consumed or cancelled; null for an order it doesn't hold. */
	public static synchronized String state(String orderId) {
		String[] order = ORDERS.get(orderId);
		return order == null ? null : order[1];
	}

	/** Sets the secret that the server checks a request's key with (the server's own configuration). */
	public static synchronized void setSecret(String name, String secret) {
		SECRETS.put(name, secret);
	}

	static synchronized String answer(Map<String, String> query) {
		String name = query.get("name");
		String id = query.get("order_id");
		String signed;
		if ("order_success".equals(name)) {
			signed = id + query.get("payment_channel_order_id") + query.get("packageName") + query.get("token");
		} else if ("cancel_order".equals(name)) {
			signed = id + query.get("reason");
		} else if ("consume_success".equals(name)) {
			signed = id;
		} else {
			return reply(1, "{}");
		}
		if (!md5(signed + SECRETS.get(name)).equals(query.get("key"))) {
			return reply(320, "{}");
		}
		String[] order = ORDERS.get(id);
		if (order == null) {
			return reply(321, "{}");
		}
		String state = order[1];
		if ("order_success".equals(name)) {
			if (state.equals("paid") || state.equals("consumed")) {
				return reply(323, "{}");
			}
			return next(order, "new", "paid", "{\"order_id\":\"" + id + "\"}");
		}
		if ("consume_success".equals(name)) {
			return next(order, "paid", "consumed", "{\"riki\":" + RIKI.get(order[0]) + "}");
		}
		return next(order, "new", "cancelled", "{}");
	}

	private static String next(String[] order, String from, String to, String data) {
		if (!order[1].equals(from)) {
			return reply(322, "{}");
		}
		order[1] = to;
		return reply(0, data);
	}

	private static String reply(int errorNo, String data) {
		return "{\"errorNo\":" + errorNo + ",\"data\":" + data + "}";
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
