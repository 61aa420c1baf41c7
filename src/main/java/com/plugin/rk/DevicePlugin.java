/*
 * Gives native game code device data: a stable guest ID, network state, the app version, clipboard
 * access and configuration strings. The constructor stores the activity in a static instance,
 * which every static method reads, so the constructor must run first. It also sends the client
 * configuration to native code as JSON. The guest ID is computed once per install and then read
 * back from private shared preferences.
 */
package com.plugin.rk;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.android.R;

import java.util.UUID;

public class DevicePlugin {
	/**
	 * Name of the private preferences file and key under which the guest ID persists.
	 */
	protected static final String PREFS_FILE = "device_id_plugin.xml";	
	protected static final String PREFS_DEVICE_ID = "device_id_plugin";
	
	private Activity activity;
	private static DevicePlugin instance; 
	private static String LOG_TAG = "DevicePlugin";
	/**
	 * Last guest ID returned, read back from preferences or newly computed.
	 */
	private static String GUEST_ID;
	/**
	 * Stays empty until appVesion finds the version name.
	 */
	private static String s_appVersion = "";
	/**
	 * Created when the class loads, so it posts to the looper of the thread that loaded the class.
	 */
	private static Handler mHandler = new Handler();
	
	public DevicePlugin(Activity mactivity){
		activity=mactivity;
		instance = this;
		// Builds {"CLIENT_ID":"3","RIKI_POKER_ADMIN":"…","DEFAULT_LAN":"…"} from string resources,
		// with 3 here as an example value.
		String strConfig = "{\"CLIENT_ID\":\"" + activity.getString(R.string.CLIENT_ID);
		strConfig += "\",\"RIKI_POKER_ADMIN\":\"" +activity.getString(R.string.RIKI_POKER_ADMIN);
		strConfig += "\",\"DEFAULT_LAN\":\"" +activity.getString(R.string.DEFAULT_LAN) + "\"}";
		Log.v(LOG_TAG, strConfig);
		// A native method needs its library already loaded; the activity's static block loads
		// "game" before any instance exists.
		nativeCallback(strConfig);
	}
	
	/**
	 * The first ID found is stored in preferences and reused on every later call, so it stays
	 * fixed across runs. The order of preference is Wi-Fi MAC, then telephony device ID, then
	 * Build.SERIAL, then a random UUID.
	 */
	public static String getUUID(){
		SharedPreferences prefs = instance.activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// A stored ID always wins, so the fallback chain runs only on the first call after install
		// or after the data is cleared.
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null) 
			GUEST_ID = id;
		else 
		{
			// Android 6 and later give every app the same placeholder MAC, and later versions no
			// device ID and an unknown serial; a device with none of the three gets a random ID.
			String mac = instance.getLocalMacAddress(), serial = instance.getSerialNumber();
			if(mac != null && !"02:00:00:00:00:00".equals(mac))
				GUEST_ID = mac;
			else if (instance.getMyUUID() != null)
				GUEST_ID = instance.getMyUUID();
			else if (serial != null && !Build.UNKNOWN.equals(serial))
				GUEST_ID = serial;
			else
				GUEST_ID = UUID.randomUUID().toString();
		
			// commit writes synchronously, so the ID is on disk before it is returned.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_DEVICE_ID, GUEST_ID);
			editor.commit();
		}

		Log.v("JniImplements", GUEST_ID);
		return GUEST_ID;
	}
	
	public static String getName(){
		// The same value as getUUID, with the same preference side effect.
		return getUUID();
	}

	public static void setClipboardText(final String curText) {
        // The clipboard is set later on the handler's looper, not on the calling thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) instance.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(curText);
            }
        });
    }

	/**
	 * True as soon as any network reports connected. A null manager or a null network array counts
	 * as not connected.
	 */
	static boolean getIsNetConnected() {
        boolean bIsConnected = false;
        
        ConnectivityManager connectivityManager = (ConnectivityManager) instance.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            Log.w(LOG_TAG, "couldn't get connectivity manager");
        } else {
            // Every network is checked, not just the active one, and the method returns at the
            // first connected one.
            NetworkInfo[] activeNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (null != activeNetworkInfo) {
            	for (int i=0; i<activeNetworkInfo.length; i++) {
            		if (activeNetworkInfo[i].isConnected()) {
            			Log.d(LOG_TAG, "network is available");
            			bIsConnected = true;
            			return bIsConnected;
            		}

            	}
            }
        }
        Log.d(LOG_TAG, "network is not available");
        return bIsConnected;
	}
	
	private String getLocalMacAddress(){
		WifiManager wifi = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = wifi.getConnectionInfo();
		// Reads the MAC reported for the Wi-Fi interface.
		return info.getMacAddress();
		}
	
	private String getMyUUID() {
		final TelephonyManager tm = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// May return null, and getUUID then moves on to the serial.
		return tm.getDeviceId();
	}
	
	private String getSerialNumber() {
		return Build.SERIAL;
	}
	
	public static void quitApp(){
		Log.e("DevicePlugin", "quitApp");		
		// Ends the process at once, without the activity's onPause, onStop or onDestroy.
		System.exit(0);
	}
	
	
	public static String appVesion(){
        // The version is looked up once and cached; after NameNotFoundException it stays empty and
        // the next call tries again.
        if( s_appVersion.isEmpty() ) {
            PackageManager packageManager = instance.activity.getPackageManager();
            try {
                PackageInfo info = packageManager.getPackageInfo(instance.activity.getPackageName(), 0);
                s_appVersion = info.versionName;
                    
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }   
        }    
            
        return s_appVersion;
	}
	
	public static String getDownloadUrl(){
		// Reads the DownloadUrl and GameType string resources through the stored activity.
		return instance.activity.getString(R.string.DownloadUrl);
	}	
	
	public static String getGameType(){
		return instance.activity.getString(R.string.GameType);
	}
	
	/**
	 * Implemented in native code; receives the configuration JSON from the constructor.
	 */
	public static native void nativeCallback(String args);   
}
