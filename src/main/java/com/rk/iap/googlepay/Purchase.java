/*
 * Holds one in-app purchase, built either from fields the game queues before buying or by parsing
 * the billing service's JSON purchase data. The JSON constructor fills only the order id, sku,
 * payload and token, leaving the request code and state at 0 for the caller to set.
 */
package com.rk.iap.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase: either queued by the game before the buy (sku, payload, request code) or
 * read from the billing service's purchase data.
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mDeveloperPayload;
	int mRequestCode;
	int mState;
	/**
	 * Empty defaults make a queued purchase report an empty token rather than null.
	 */
	String mOrderId = "";
	String mToken = "";

	public Purchase(String itemType, String sku, String payload, int requestCode) {
		mItemType = itemType;
		mSku = sku;
		mDeveloperPayload = payload;
		mRequestCode = requestCode;
	}

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// The token is read from "token", falls back to "purchaseToken", and is empty when both
		// are missing.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public int getRequestCode() { return mRequestCode; }
	public int getState() { return mState; }
	public void setState(int state) { mState = state; }
	public String getOrderId() { return mOrderId; }
	public String getToken() { return mToken; }
}
