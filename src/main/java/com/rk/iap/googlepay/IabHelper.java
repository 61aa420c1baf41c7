/*
 * Binds to the Play Store's billing service and wraps its calls for in-app items. startSetup must
 * finish binding before any other call, because each later method calls mService, which only
 * onServiceConnected sets. Inventory queries and consumption each run on a new thread and post
 * their listener call to the main looper through mHandler. A purchase goes through the caller's
 * activity and is finished by handleActivityResult, which uses the listener saved in
 * mPurchaseListener and the Purchase the IabTransQueue holds for the request code. dispose unbinds
 * and drops the service and any pending listener.
 */
package com.rk.iap.googlepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3, type "inapp"): setup, owned
 * purchases, the buy screen and consumption. Asynchronous answers reach the listeners on the
 * main thread. The purchases' signatures are not checked here: the game's server verifies each
 * purchase before it is consumed.
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 are answers the service gives; the negative codes are produced by this class
	 * itself for its own failures.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Keys of the service's bundles and intent extras: RESPONSE_CODE is read by getResponseCode,
	 * and INAPP_CONTINUATION_TOKEN drives the paging in queryPurchases.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static final String TAG = "IabHelper";

	Context mContext;
	String mSignatureBase64;
	/**
	 * Supplies the queued Purchase for a request code; while it is unset, handleActivityResult
	 * claims no result.
	 */
	IabTransQueue mTransQueue;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Set only while a buy screen is open, and cleared before its listener is called, so one
	 * answer is delivered once.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so results from the worker threads reach listeners on the UI
	 * thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept so the service binding is not tied to the calling
		// activity's lifetime.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void setTransQueue(IabTransQueue transQueue) {
		mTransQueue = transQueue;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks about billing version 3 for "inapp"; any non-zero answer reaches the
					// listener as a failure carrying the service's own code.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when nothing handles the intent. The listener then gets code 3
		// at once on the calling thread, and mServiceConn is cleared so dispose skips
		// unbindService.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Can follow a failed setup: with mServiceConn null it only clears the fields.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Each query gets its own thread because the remote calls block.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// inv is filled in place, so after an exception it still holds the pages read
				// before the failure.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(fResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through getPurchases, passing each answer's continuation token to the next call until
	 * a null or empty token ends the loop. A non-OK code on any page returns at once, keeping what
	 * earlier pages added. Runs and blocks on the caller's thread.
	 */
	IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			for (String purchaseData : purchaseDataList) {
				// Inventory keys purchases by sku, so a later entry with the same sku replaces the
				// earlier one.
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData));
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** Opens the buy screen; its answer comes back through handleActivityResult with requestCode. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// extraData is passed to the service as the purchase's developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Saved before the screen starts so that handleActivityResult finds it when the
				// answer arrives.
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Failure path: the listener is called at once, and it gets the queued purchase for
		// requestCode instead of service data.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(result, mTransQueue.get(requestCode));
	}

	/**
	 * Takes the buy screen's answer for a request code that the queue holds. A failure or a cancel
	 * hands the listener the queued purchase of that code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false, leaving the result to other handlers, when the queue has nothing for the
		// code or no buy screen is pending.
		Purchase queued = mTransQueue == null ? null : mTransQueue.get(requestCode);
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (queued == null || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		// A null intent counts as a bad response, while a missing RESPONSE_CODE extra counts as OK
		// through getResponseCode.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		// A cancel is reported before the response code is looked at.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), queued);
		} else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA));
				// The service's data has no request code, so the code of the screen is copied in
				// to match the purchase to its queue entry.
				purchase.mRequestCode = requestCode;
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), queued);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			Log.e(TAG, "Purchase failed. Result code: " + resultCode + ", response: " + response);
			// With RESULT_OK the service's code is passed on, and any other result code becomes
			// IABHELPER_UNKNOWN_PURCHASE_RESPONSE. For example, RESULT_OK with response 7 reports
			// 7.
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_OK ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Problem purchasing item."), queued);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				String token = purchase.getToken();
				// A queued Purchase keeps its empty default token, so consuming one fails with
				// IABHELPER_MISSING_TOKEN without calling the service.
				if (token == null || token.length() == 0) {
					response = IABHELPER_MISSING_TOKEN;
				} else {
					try {
						response = mService.consumePurchase(3, mContext.getPackageName(), token);
					} catch (RemoteException e) {
						response = IABHELPER_REMOTE_EXCEPTION;
					}
				}
				final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * A null bundle, or a missing or non-numeric RESPONSE_CODE, counts as OK. Any Number, Integer
	 * or Long, is narrowed to int.
	 */
	static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
	}
}
