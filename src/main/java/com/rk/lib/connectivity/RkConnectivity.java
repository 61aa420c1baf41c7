/*
 * Listens for system connectivity-change broadcasts and passes the current connected state to
 * native code. getInstance makes one shared receiver and hands it to native code through
 * didInitConnectivity. init must run before any query method or broadcast, because it stores the
 * activity that every ConnectivityManager lookup goes through and registers the receiver on it.
 * Each broadcast then re-queries the active network and reports the result through
 * didConnectivityChange.
 */
package com.rk.lib.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RkConnectivity extends BroadcastReceiver
{
	private Cocos2dxActivity m_activity = null;

	private static RkConnectivity s_connectivity = null;

	/**
	 * Creates the receiver on first call only, so didInitConnectivity hands the object to native
	 * code exactly once; later calls return the same instance.
	 */
	public static RkConnectivity getInstance()
	{
		if (null == s_connectivity)
		{
			s_connectivity = new RkConnectivity();
			didInitConnectivity(s_connectivity);
		}
		return s_connectivity;
	}

	public void init()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Priority 1000 puts this receiver ahead of lower-priority receivers when the broadcast is
		// delivered in order.
		intentFilter.setPriority(1000);
		m_activity = Cocos2dxActivity.getActivity();
		m_activity.registerReceiver(this, intentFilter);
	}

	/**
	 * Overall state comes from the active network only; with no active network
	 * getActiveNetworkInfo gives null, which is reported as false.
	 */
	public boolean isNetworkConnected()
	{
		ConnectivityManager connMgr = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netProfile = connMgr.getActiveNetworkInfo();
		return (netProfile != null) ? netProfile.isConnected() : false;
	}

	/**
	 * Asks about the Wi-Fi network type even when another network is active; a device with no
	 * Wi-Fi info yields false.
	 */
	public boolean isWifiConnected()
	{
		ConnectivityManager connMgr = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (wifiInfo != null) ? wifiInfo.isConnected() : false;
	}

	public boolean isMobileConnected()
	{
		ConnectivityManager connMgr = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (mobileInfo != null) ? mobileInfo.isConnected() : false;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		log(action + " android.net.conn.CONNECTIVITY_CHANGE");
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			// The state is read fresh from ConnectivityManager when the broadcast arrives rather
			// than from the intent's extras, so native code gets the same answer
			// isNetworkConnected would give.
			final boolean hasNetwork = isNetworkConnected();
			log(action + " hasNetwork " + hasNetwork);
			didConnectivityChange(hasNetwork);
		}
	}
	protected void log(String msg)
	{
		Log.d("RkConnectivity", "RkConnectivity " + msg);
	}

	// define native function here
	private static native void didInitConnectivity(final RkConnectivity connectivity);
	private static native void didConnectivityChange(boolean bConnected);
}
