/*
 * Stand-in for the Flurry analytics SDK (the served versions lack the API that the project
 * calls). Plain: it keeps what it is given (the session, events, user facts) in public fields and
 * logs it; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static String sessionKey;
	public static boolean sessionOpen;
	public static boolean logEvents;
	public static final List<String> events = new ArrayList<String>();
	public static String userId;
	public static int age;
	public static byte gender;
	public static float latitude;
	public static float longitude;
	public static int pageViews;

	private FlurryAgent() {
	}

	private static void keep(String line) {
		events.add(line);
		Log.i(TAG, line);
	}

	public static void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
		sessionOpen = true;
		Log.i(TAG, "session started " + apiKey);
	}

	public static void onEndSession(Context context) {
		sessionOpen = false;
		Log.i(TAG, "session ended " + sessionKey);
	}

	public static void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static void logEvent(String eventId) {
		keep(eventId);
	}

	public static void logEvent(String eventId, boolean timed) {
		keep(eventId + " timed=" + timed);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		keep(eventId + " " + parameters);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		keep(eventId + " " + parameters + " timed=" + timed);
	}

	public static void onError(String errorId, String message, Throwable throwable) {
		keep("error " + errorId + " " + message + " " + throwable);
	}

	public static void onPageView() {
		pageViews++;
		Log.i(TAG, "page view " + pageViews);
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void setAge(int value) {
		age = value;
	}

	public static void setGender(byte value) {
		gender = value;
	}

	public static void setLocation(float lat, float lon) {
		latitude = lat;
		longitude = lon;
	}

	/**
	 * Always 1 in this stub, unlike the Flurry SDK, which reports its real agent version.
	 */
	public static int getAgentVersion() {
		return 1;
	}
}
