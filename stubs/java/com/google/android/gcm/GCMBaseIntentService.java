/*
 * Stand-in for Google's GCM client library service (com.google.android.gcm.GCMBaseIntentService),
 * which is not served. It turns the framework's REGISTRATION answers and RECEIVE messages, handed
 * over by GCMBroadcastReceiver, into the subclass's callbacks, and retries a registration that
 * failed with SERVICE_NOT_AVAILABLE after a doubling back-off.
 */
package com.google.android.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public abstract class GCMBaseIntentService extends IntentService {
	private final String mSenderId;

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
		mSenderId = senderId;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected abstract void onError(Context context, String errorId);

	/** Returns whether the failed operation is to be retried. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.REGISTRATION.equals(action)) {
			handleRegistration(intent);
		} else if (GCMRegistrar.RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total");
				onDeletedMessages(this, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(this, intent);
			}
		} else if (GCMRegistrar.RETRY.equals(action)) {
			// Any RETRY intent registers again here. Google's library first checks that the intent
			// carries its own retry token.
			GCMRegistrar.internalRegister(this, mSenderId);
		}
	}

	private void handleRegistration(Intent intent) {
		String regId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		if (regId != null) {
			GCMRegistrar.setRegistrationId(this, regId);
			onRegistered(this, regId);
		} else if (intent.getStringExtra("unregistered") != null) {
			String old = GCMRegistrar.getRegistrationId(this);
			GCMRegistrar.setRegistrationId(this, "");
			onUnregistered(this, old);
		} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
			if (onRecoverableError(this, error)) {
				SharedPreferences prefs = GCMRegistrar.prefs(this);
				int backoff = prefs.getInt(GCMRegistrar.BACKOFF, GCMRegistrar.FIRST_BACKOFF);
				prefs.edit().putInt(GCMRegistrar.BACKOFF, backoff * 2).commit();
				Intent retry = new Intent(GCMRegistrar.RETRY).setClass(this, GCMBroadcastReceiver.class);
				((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + backoff, PendingIntent.getBroadcast(this, 0, retry, 0));
			}
		} else if (error != null) {
			onError(this, error);
		}
	}
}
