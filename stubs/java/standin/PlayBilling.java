/*
 * Stand-in for Google Play's in-app billing service (version 3), the service that the Play Store
 * app (com.android.vending) serves for "com.android.vending.billing.InAppBillingService.BIND".
 * It sells only the products of the game server stand-in's catalogue (PlayPayments), answering 4
 * (item unavailable) for any other product id. It keeps purchases in memory and answers unpaid: the buy screen's answer is a cancel unless the
 * test's own call setPays(true) was made. Runs and tests register it as the binder of that intent
 * (Robolectric's ShadowApplication) and hand buyScreenAnswer() to the game activity's
 * onActivityResult, as Android would.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBilling extends IInAppBillingService.Stub {
	/** The buy screen's answer: the activity result code and its data. */
	public static final class Answer {
		public final int resultCode;
		public final Intent data;

		Answer(int resultCode, Intent data) {
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	private final Context m_context;
	private final List<JSONObject> m_owned = new LinkedList<JSONObject>();
	private boolean m_pays;
	private String m_buyPackage, m_buySku, m_buyPayload;
	private int m_orders;

	public PlayBilling(Context context) {
		m_context = context;
	}

	/** Makes the buy screen pay (true) or cancel (false, the default). */
	public synchronized void setPays(boolean pays) {
		m_pays = pays;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (!PlayPayments.RIKI.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 4);
			return bundle;
		}
		if (owned(packageName, sku) != null) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		m_buyPackage = packageName;
		m_buySku = sku;
		m_buyPayload = developerPayload;
		Intent screen = new Intent("standin.PlayBilling.BUY").putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** The buy screen's answer to the last getBuyIntent: paid, with the purchase data, or a cancel. */
	public synchronized Answer buyScreenAnswer() throws JSONException {
		if (!m_pays || m_buySku == null) {
			return new Answer(Activity.RESULT_CANCELED, null);
		}
		JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-0000-0000-" + (++m_orders))
				.put("packageName", m_buyPackage).put("productId", m_buySku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", m_buyPayload).put("purchaseToken", UUID.randomUUID().toString());
		m_owned.add(purchase);
		m_buySku = null;
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
		return new Answer(Activity.RESULT_OK, data);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject p : m_owned) {
			if (p.optString("packageName").equals(packageName)) {
				data.add(p.toString());
				signatures.add("");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<JSONObject> it = m_owned.iterator(); it.hasNext();) {
			JSONObject p = it.next();
			if (p.optString("packageName").equals(packageName) && p.optString("purchaseToken").equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8;
	}

	private JSONObject owned(String packageName, String sku) {
		for (JSONObject p : m_owned) {
			if (p.optString("packageName").equals(packageName) && p.optString("productId").equals(sku)) {
				return p;
			}
		}
		return null;
	}
}
