/*
 * Stand-in for Google's GCM client library receiver (com.google.android.gcm.GCMBroadcastReceiver),
 * which is not served. The manifest declares it for the framework's REGISTRATION and RECEIVE
 * broadcasts; it hands each intent (and its own retries) to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Holds no wake lock, unlike Google's receiver.
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
		setResult(Activity.RESULT_OK, null, null);
	}
}
