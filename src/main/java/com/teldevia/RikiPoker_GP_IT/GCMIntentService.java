/*
 * Receives GCM push events for the app. The base service is built with the sender ID from RkGcm.
 * Registration changes go to RkGcm, and each delivered message becomes a system notification that
 * opens the app's launch activity. Errors and deleted-message notices are only logged.
 */
package com.teldevia.RikiPoker_GP_IT;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.rk.lib.gcm.RkGcm;

import java.util.UUID;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The sender ID must be set in RkGcm before the system creates this service.
		super(RkGcm.getInstance().getSendId());
		Log.d(TAG, "Device GCMIntentService");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		// Registration and unregistration are passed to RkGcm with the same context and ID.
		RkGcm.getInstance().onRegistered(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "Device unregistered");
		RkGcm.getInstance().onUnregistered(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message. Extras: " + intent.getExtras());
		
		generateNotification(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Whether to retry is left to the base class.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			// A message without extras shows no notification.
			if(bundle == null) {
				Log.d(TAG, "generateNotification bundle is null");
				return ;
			}
			
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			String packageName = pi.packageName;
			String softName = pi.applicationInfo.loadLabel(pm).toString();
			
			// Resolves the package's launch activity; the notification opens that class.
			ComponentName launchComponent = pm.getLaunchIntentForPackage(packageName).getComponent();
		    String lanuchActivityName = launchComponent.getClassName();
		    
		    Log.d(TAG, "generateNotification class name" + lanuchActivityName);
		    
		    String titleStr = bundle.getString("title");
		    String contentStr = bundle.getString("content");
		    String tickerStr = bundle.getString("ticker");
		    String otherStr = bundle.getString("other_info");
		    // "when" is read as a decimal string of milliseconds, and a missing key gives "0".
		    long whenTime = Long.parseLong(bundle.getString("when", "0"));
		    
		    // Fallbacks: a missing title becomes the app label, a missing ticker becomes the
		    // content, and a when of 0 becomes the current time.
		    if(titleStr == null)
		    	 titleStr = softName;
		    if(tickerStr == null)
		    	 tickerStr = contentStr;
		    if((0l) == whenTime)
		    	 whenTime = System.currentTimeMillis();
			
		    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		    notificationBuilder.setSmallIcon(R.drawable.ic_stat_gcm);
		    notificationBuilder.setContentTitle(titleStr);
		    notificationBuilder.setWhen(whenTime);
		    notificationBuilder.setContentText(contentStr);
		    notificationBuilder.setTicker(tickerStr);
		    notificationBuilder.setAutoCancel(true);
		    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
		    
		    Intent notiIntent = new Intent(context, Class.forName(lanuchActivityName));
		    // other_info from the message is passed on to the launch activity as the OtherInfo
		    // extra.
		    notiIntent.putExtra("OtherInfo", otherStr);
		    // A random int is both the PendingIntent request code and the notification ID, so each
		    // message gets its own notification and intent rather than replacing the previous one.
		    int uuid = UUID.randomUUID().hashCode();
		    PendingIntent pendingIntent = PendingIntent.getActivity(context, uuid, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    notificationBuilder.setContentIntent(pendingIntent);
		    notificationManager.notify(uuid, notificationBuilder.build());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException ee) {
			ee.printStackTrace();
		}
	}
}
