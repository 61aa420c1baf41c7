/*
 * Sets up GCM push registration and relays the registration ID and an "OtherInfo" payload to
 * native code. init registers this object as a receiver for a display-message action and
 * immediately broadcasts the launching intent's OtherInfo extra to itself, so a payload that
 * started the activity reaches onMessage. It then checks GCM support and either starts
 * registration or keeps the stored ID; a new ID arrives later through onRegistered.
 * onActivityDestroy unregisters the receiver, so it must only follow a completed init.
 */
package com.rk.lib.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RkGcm extends BroadcastReceiver
{
	
	public static final String OtherInfo = "OtherInfo";
		
	
	public static RkGcm getInstance()
	{
		if (null == s_instance)
		{
			s_instance = new RkGcm();
		}
		
		return s_instance;
	}
	
	protected RkGcm()
	{
		
	}
	public void init()
	{
		// Marked done before any work, so repeat calls never register the receiver twice, even if
		// the GCM checks below throw.
		if (m_isInit) return;
		m_isInit = true;
		Context ctx = Cocos2dxActivity.getContext();
		ctx.registerReceiver(this, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
		// setPackage keeps the broadcast within this app; if the launch intent has no OtherInfo
		// extra, the stored null is skipped in onReceive.
		ctx.sendBroadcast(new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE").setPackage(ctx.getPackageName()).putExtra(OtherInfo, Cocos2dxActivity.getActivity().getIntent().getStringExtra(OtherInfo)));
		
		try
		{
			// The catch covers only UnsupportedOperationException; any other exception from these
			// checks leaves init with m_isInit already true.
			GCMRegistrar.checkDevice(ctx);
			GCMRegistrar.checkManifest(ctx);
			m_registrationId = GCMRegistrar.getRegistrationId(ctx);
			
			// An empty ID means none is stored yet, so registration starts asynchronously and the
			// ID is delivered later to onRegistered.
			if(m_registrationId.equals(""))
			{
				GCMRegistrar.register(ctx, getSendId());
			}
			else
			{
				log(m_registrationId);
			}
		}
		catch (UnsupportedOperationException ex)
		{
			log("not support gcm");
		}

		
		
	}
	
	
	public String getSendId()
	{
		return "YOUR_GCM_SENDER_ID";
	}
	
	
	public String getRegistrationId()
	{
		return m_registrationId;
	}
	
	public void onActivityDestroy()
	{
		Activity activty = Cocos2dxActivity.getActivity();
		activty.unregisterReceiver(this);
		GCMRegistrar.onDestroy(activty);
	}
	
	public void onRegistered(Context context, String regId)
	{
		// The ID is stored before native code is told, so getRegistrationId already returns the
		// new value during onRegisterFinished.
		m_registrationId = regId;
		onRegisterFinished(regId);
	}
	
	public void onUnregistered(Context context, String regId)
	{	
		
	}
	
	public void setRegisteredOnServer(boolean flag)
	{
		Activity activty = Cocos2dxActivity.getActivity();
		GCMRegistrar.setRegisteredOnServer(activty, flag);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
    {
		// Broadcasts without extras cannot carry OtherInfo and are dropped.
		if (intent == null || intent.getExtras() == null)
		{
			return;
		}			

		Bundle extras = intent.getExtras();
		String  strOtherInfo =  extras.getString(OtherInfo);
		if (strOtherInfo != null)
		{
			onMessage(strOtherInfo);
			log(strOtherInfo);
		}
    }
	
	protected String m_registrationId = "";
	protected boolean m_isInit = false;
	protected static  RkGcm s_instance = null;	
	
	public static native void onRegisterFinished(String regId);
	public static native void onMessage(String extra);

	public void log(String msg)
	{
		Log.d("RkGcm", "RkGcm " + msg);
	}

}
