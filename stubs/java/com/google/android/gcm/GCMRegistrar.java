/*
 * Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar), which is not
 * served. Only the members that the project calls: it checks the device and the manifest, sends
 * the registration request to Google's services framework (com.google.android.gsf) and keeps the
 * registration id in the app's preferences.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GCMRegistrar {
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String RETRY = "com.google.android.gcm.intent.RETRY";
	static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";
	static final int FIRST_BACKOFF = 3000;
	private static final String PREFS = "com.google.android.gcm";
	private static final String REG_ID = "regId";
	private static final String ON_SERVER = "onServer";
	static final String BACKOFF = "backoff";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException when the device has no Google services framework. */
	public static void checkDevice(Context context) {
		// Only the framework package is checked; Google's library also rejects devices below API
		// level 8.
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest declares and uses the app's C2D_MESSAGE
	 * permission and has a receiver, guarded by the c2dm SEND permission, for REGISTRATION and RECEIVE.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String pkg = context.getPackageName();
		String permission = pkg + ".permission.C2D_MESSAGE";
		PackageInfo info;
		try {
			pm.getPermissionInfo(permission, 0);
			info = pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS | PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
			throw new IllegalStateException("Application does not use permission " + permission);
		}
		Set<String> receivers = new HashSet<String>();
		for (ActivityInfo receiver : info.receivers == null ? new ActivityInfo[0] : info.receivers) {
			if (SEND_PERMISSION.equals(receiver.permission)) {
				receivers.add(receiver.name);
			}
		}
		for (String action : new String[] {REGISTRATION, RECEIVE}) {
			boolean found = false;
			for (ResolveInfo ri : pm.queryBroadcastReceivers(new Intent(action).setPackage(pkg), 0)) {
				found |= receivers.contains(ri.activityInfo.name);
			}
			if (!found) {
				throw new IllegalStateException("No receiver allowed to receive " + action + " with permission " + SEND_PERMISSION);
			}
		}
	}

	/** Asks the framework to register the app with the sender; the answer reaches the app's GCMIntentService. */
	public static void register(Context context, String senderId) {
		prefs(context).edit().putInt(BACKOFF, FIRST_BACKOFF).commit();
		internalRegister(context, senderId);
	}

	static void internalRegister(Context context, String senderId) {
		Intent intent = new Intent(REGISTER).setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}

	/** Retries reach the manifest's receiver by an explicit intent, so no receiver is left to release. */
	public static void onDestroy(Context context) {
	}

	public static String getRegistrationId(Context context) {
		// The stored id is returned as is; Google's library also clears it when the app version
		// has changed.
		return prefs(context).getString(REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(REG_ID, regId).commit();
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
