/*
 * Checks a server for a newer client version and passes the server's version data to
 * UpdateManager. The constructor must run first, because it sets the static instance and the data
 * map that every static method reads. checkUpgrade puts the channel id into data. checkRikiUpgrade
 * then starts a worker thread, which builds the query URL, parses the JSON reply into data and
 * posts message 0. The handler, created when the class loads, builds UpdateManager only when the
 * reply's errorNo was 0.
 */
package com.plugin.gp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.android.R;
import com.rk.update.Config;
import com.rk.update.NetworkTool;
import com.rk.update.UpdateManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GPUpgradePlugin {

	private Activity activity;
	/**
	 * errorNo from the last server reply; the worker thread writes it and the handler reads it
	 * afterwards.
	 */
	static int retcode;
	static int vercode;
	static int isforceupdate=0;
	static String vname;
	/**
	 * Starts at 3 and is replaced by the CLIENT_ID resource in checkUpgrade; getUpdateUrl puts it
	 * in the query.
	 */
	static int clientid=3;
	/**
	 * Set only to -1, when the reply's fields cannot be read.
	 */
	static int newVerCode;
	
	private static GPUpgradePlugin instance;
    private static UpdateManager mUpdateManager;
    /**
     * Shared map passed whole to UpdateManager; each constructor call replaces it with an empty
     * one.
     */
    static HashMap<String, String> data;
    
    public GPUpgradePlugin(Activity activity) {
        this.activity = activity;
		data=new HashMap<String, String>();
		instance = this;
    }
    
	public void onCreate(Bundle savedInstanceState) {

	}
	
	public static boolean checkUpgrade() {
		// Integer.parseInt throws NumberFormatException if the CLIENT_ID resource is not a decimal
		// integer.
		clientid = Integer.parseInt(instance.activity.getString(R.string.CLIENT_ID));
		data.put("channelid", "" + clientid);
		// The upgrade result arrives later through the handler, so this returned value carries no
		// information.
		return checkRikiUpgrade();
	}
   
    public static String getCurrentVersion() {
    	String tmpStr = "";
    	// On success the result looks like {"verStr":"1.0","verCode":5}; it is an empty string if
    	// a JSONException occurs.
    	JSONObject rstJson = new JSONObject();
    	try {
    		rstJson.put("verStr", Config.getVerName(instance.activity));
    		rstJson.put("verCode", Config.getVerCode(instance.activity));
    		tmpStr = rstJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}	        
    	return tmpStr;
    }
    
    /**
     * Returns false on every path; any work happens on the worker thread.
     */
    public static boolean checkRikiUpgrade() {
		Log.e("update", "update import");
		try {
			new Thread() {
				@Override
				public void run() {
					vname = Config.getVerName(instance.activity);
					Log.e("update", "vname=" + vname);
					// The handler is only messaged when the reply was read, so a network or parse
					// failure shows nothing.
					if (getServerVerCode()) {
						vercode = Config.getVerCode(instance.activity);
						Log.e("update", "vercode=" + vercode);
						handler.sendEmptyMessage(0);
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static String getUpdateUrl() {			
		// With clientid 3 and vname "1.0" this appends
		// "?type=client&name=version&client_id=3&version=1.0" to the RIKI_POKER_ADMIN resource.
		String updateUrl = instance.activity.getString(R.string.RIKI_POKER_ADMIN) +
		"?type=client&name=version&client_id=" + clientid + "&version=" + vname;
		Log.e("update","getUpdateUrl=" 
		+ updateUrl);
		return  updateUrl;
	}

	/**
	 * Returns true once errorNo is read, even when it is non-zero; returns false when the request,
	 * the JSON parse or any field lookup throws.
	 */
	private static boolean getServerVerCode() {
		boolean ret = false;
		try {
			Log.e("update", "getServerVerCode start");
			String ver = NetworkTool.connServerForResult(getUpdateUrl());

			Log.e("update", "getServerVerCode=" + ver);
			JSONObject obj = new JSONObject(ver);
			try {
				retcode=obj.getInt("errorNo");
				if(retcode==0){
					JSONObject versionInfo = obj.getJSONObject("data");
					// forceUpdate arrives as a string, so non-digit text throws here and the call
					// reports failure.
					isforceupdate = Integer.parseInt(versionInfo.getString("forceUpdate"));
					// Fields are stored one by one, so a missing later field leaves the earlier
					// ones in data while the method returns false.
					data.put("forceUpdate", versionInfo.getString("forceUpdate"));
					data.put("verUrl", versionInfo.getString("verUrl"));
					data.put("verContent", versionInfo.getString("verContent"));
					data.put("verName", versionInfo.getString("verName"));
					data.put("forceOffline", versionInfo.getString("forceOffline"));
					Log.e("update","ServerVer=" + newVerCode);
				}
				ret = true;
			} catch (Exception e) {
				newVerCode = -1;
			}
		} catch (Exception e) {
		}
		return ret;
	}
	
    private static Handler handler = new Handler(){
    	 @Override
         public void handleMessage(Message msg) {
    		 super.handleMessage(msg);
    		 Log.e("handleMessage", "in<"+retcode+">");
    		 // A non-zero errorNo ends here with nothing shown.
    		 if(retcode==0){
    			 Log.e("handleMessage", "retcode=0");
    			 mUpdateManager = new UpdateManager(instance.activity,data);
    			 mUpdateManager.checkUpdateInfo();
    		 }
    	 }
    	 
    };
}
