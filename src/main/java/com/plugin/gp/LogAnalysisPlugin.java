/*
 * Gives the game a static analytics API. Most methods forward their arguments unchanged to
 * FlurryAgent, while the constructor and the first four methods have empty bodies. No state is
 * kept, so calls may come in any order once a Flurry session is open.
 */
package com.plugin.gp;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class LogAnalysisPlugin {
	
	/**
	 * The activity is ignored; creating an instance sets nothing up.
	 */
	public LogAnalysisPlugin (Activity activity) {
	}
	
    /**
     * This method and the next three have empty bodies, so calling them records nothing.
     */
    public static void setAppId(String appId) {
    }

    public static void send(String categoryId, String action, String label) {
    }
    
    public static void startTracPage(String pageName) {
    }
    
    public static void endTracPage(String pageName) {
    }
	
    public static void postEvent(String eventID) {
		FlurryAgent.logEvent(eventID);
    }
    
    /**
     * Passes the event ID with the timed flag and no parameters.
     */
    public static void postTimedEvent(String eventID, boolean timed) {
		FlurryAgent.logEvent(eventID, timed);
    }
    
    public static void postEvent(String eventID, Map<String, String> map) {
		FlurryAgent.logEvent(eventID, map);
    }
    
    /**
     * Passes the parameter map together with the timed flag.
     */
    public static void postEvent(String eventID, Map<String, String> map, boolean timed) {
		FlurryAgent.logEvent(eventID, map, timed);
    }
    
    public static void onError(String errorId, String message, Throwable throwable) {
		FlurryAgent.onError(errorId, message, throwable);
    }
    
    public static void onPageView() {
		FlurryAgent.onPageView(); 
    }
    
    public static void setUserId(String userId) {
		FlurryAgent.setUserId(userId); 
    }
    
    public static void setAge(int age) {
		FlurryAgent.setAge(age);
    }
    
    public static void setGender(byte gender) {
		FlurryAgent.setGender(gender);
    }
    
    public static void setLocation(float latitude, float longitude) {
		FlurryAgent.setLocation(latitude, longitude);
    }
    
    /**
     * The method returns void, so the caller never gets the agent version.
     */
    public static void getAgentVersion() {
		FlurryAgent.getAgentVersion();
    }
    
    public static void setLogEvents(boolean logEnabled) {
		FlurryAgent.setLogEvents(logEnabled);
    }

	/**
	 * Only the event ID reaches Flurry; the map string is not sent.
	 */
	public static void postEvent(String eventID, String map) {
		FlurryAgent.logEvent(eventID);
	}
    
}
