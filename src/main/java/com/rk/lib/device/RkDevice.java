/*
 * Gathers app and device facts once in init, caches them in fields for the getters, and opens URLs
 * through a Handler. init must run before the getters and openURL, since fields hold defaults (""
 * or 0) until then and m_handler is only created at its end. Inside init, package info is read
 * before the unique identifier, because the identifier's file path on external storage is built
 * from m_bundleIdentifier. The identifier is kept in shared preferences and also in a file on
 * external storage, so a reinstall that clears preferences can recover the same value from the
 * file.
 */
package com.rk.lib.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RkDevice
{
	private static RkDevice s_Instance = null;
	
	public static RkDevice getInstance()
	{
		if (s_Instance == null)
		{
			s_Instance = new RkDevice();
		}
		return s_Instance;
	}

	private RkDevice()
	{
	}

	public void init()
	{
		// The context must be an Activity, since the window manager and startActivity are used
		// through it.
		Activity activity = (Activity) Cocos2dxActivity.getContext();
		
		initPackageInfo(activity);
		initScreenInfo(activity);
		initChannel();
		initUniqueIdentifier(activity);
		
		// Handler() binds to the Looper of the thread calling init, so URLs are opened on that
		// thread whatever thread calls openURL.
		m_handler = new RkDeviceHandler(activity);
	}
	
	
	public String uniqueIdentifier()
	{
		return m_uniqueIdentifier;
	}

	public String bundleVersion()
	{
		return m_bundleVersion;
	}

	public String bundleIdentifier()
	{
		return m_bundleIdentifier;
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	public String sytstemVersion()
	{
		// Filled from Build.VERSION.RELEASE on the first call and returned from the cache
		// afterwards.
		if (m_systemName == "")
		{
			m_systemName = Build.VERSION.RELEASE;
	
		}
		return m_systemName;
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	public String deviceName()
	{
		if (m_deviceName == "")
		{
			m_deviceName = Build.MODEL;
		}
		return m_deviceName;
	}

	/**
	 * Pixel sizes of the default display, read once in init; they stay 0 before init and do not
	 * follow later rotation.
	 */
	public int screenWidth()
	{
		return m_nScreenWidth;
	}

	public int screenHeight()
	{
		return m_nScreenHeight;
	}

	public String displayName()
	{
		return m_displayName;
	}
	
	public String channel()
	{
		return m_channel;
	}
	
	/**
	 * The URL is stored on the handler and an empty message is posted; the handler reads m_url
	 * only when it processes the message, so two calls made before the first message runs both
	 * open the second URL.
	 */
	public void openURL(String url)
	{
		m_handler.setUrl(url);
		Message msg = new Message();
		m_handler.sendMessage(msg);
	}

	// privates
	private String m_uniqueIdentifier = "";
	private String m_bundleVersion = "";	
	private String m_bundleIdentifier = "";
	private String m_systemName = "";
	private String m_deviceName = "";
	private String m_displayName = "";
	private int m_nScreenWidth = 0;
	private int m_nScreenHeight = 0;
	
	private String m_channel = "";

	/**
	 * Preferences file and key under which the chosen UUID string is saved for later launches.
	 */
	final private String PREFS_FILE = "rk_device_id.xml";
	final private String PREFS_DEVICE_ID = "rk_device_id";
	
	/**
	 * Resolves the identifier in order: saved preference, then the uuid file on external storage,
	 * then a random UUID. Any value found or made in the later steps is written back to
	 * preferences. Example: on first install with storage mounted and no file, a random UUID is
	 * written to <storage>/<package>/uuid and to preferences; after a reinstall the preference is
	 * gone, but the file is read back and the same UUID is saved again.
	 */
	private void initUniqueIdentifier(Activity activity)
	{
		UUID uuid = null;
		if (uuid == null) {
            synchronized (RkDevice.class) {
                if (uuid == null) {
                    final SharedPreferences prefs = activity.getSharedPreferences(
                            PREFS_FILE, Context.MODE_PRIVATE);
                    // A saved preference short-circuits everything below, so the external file is
                    // never consulted again once preferences hold a value.
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);
                    
                    if (id != null) {
                        // Use the ids previously computed and stored in the
                        // prefs file
                        uuid = UUID.fromString(id);

                    } else {

                        final String androidId = Settings.Secure.getString(
                                activity.getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                        // Keep the UUID in a file on external storage when it
                        // is mounted, otherwise use a random one; the known
                        // broken Android ID, shared by many devices, gets a
                        // random one too
                        try {
                           
                        	
                        		 if (!"9774d56d682e549c".equals(androidId)) {
                                     final File externalStorageDir = Environment.getExternalStorageDirectory(); 
                                     if(externalStorageDir != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                                    	 
                                    	String savePath = externalStorageDir.toString();
 										// Ensures a separator before the package name; e.g.
 										// "/sdcard" becomes "/sdcard/", then "/sdcard/<package>",
 										// then "/sdcard/<package>/uuid".
 										if (savePath.charAt(savePath.length() - 1) != '/')
 										{
 											savePath += "/";
 										}
 										savePath += m_bundleIdentifier;
 										File uuidDir = new File(savePath);
 										if (!uuidDir.exists())
 										{
 											// The mkdir result is ignored; if the directory cannot
 											// be made, createNewFile throws IOException, which is
 											// caught below, and uuid is still null so it becomes
 											// random.
 											uuidDir.mkdir();
 										}
 										
 										savePath += "/uuid";
                                    	File uuidFile = new File(savePath);
                                        
                                        // Only a file created by this call is written; an existing
                                        // file is never rewritten, even when its content could not
                                        // be parsed.
                                        boolean bNeedSaveUUID = false;
                                        if(!uuidFile.exists()){
                                        	// createNewFile returns false when the file already
                                        	// exists by then, in which case the new random UUID is
                                        	// kept only in preferences.
                                        	bNeedSaveUUID = uuidFile.createNewFile();
                                            uuid = UUID.randomUUID();
                                        }else{
                                            FileInputStream fis = new FileInputStream(uuidFile);  
                                            // A single read of up to 1024 bytes; the file is
                                            // expected to hold exactly the 36-character text
                                            // written below.
                                            byte[] buffer = new byte[1024];
                                            int len = fis.read(buffer);
                                            fis.close();
                                            if (len > 0)
                                            {
                                            	uuid = UUID.fromString(new String(buffer,0,len,"UTF8"));
                                            } 
                                            else
                                            {
                                            	uuid = UUID.randomUUID();
                                            }
                                            
                                        }
                                        
                                        
                                        if (bNeedSaveUUID)
                                        {
                                        	FileOutputStream fos = new FileOutputStream(uuidFile);
                                        	// getBytes uses the default charset, but UUID text is
                                        	// plain ASCII, so it reads back identically through
                                        	// the "UTF8" decoding above.
                                        	fos.write(uuid.toString().getBytes());
                                        	fos.close();
                                        }
                                        
                                        
                                    }else{
                                        uuid = UUID.randomUUID();
                                    }
                                 
                                       
                                 } else {
                                     uuid = UUID.randomUUID();
                                 }

                        } catch (UnsupportedEncodingException e) {
                            // Only the "UTF8" charset name can raise this, and it is rethrown
                            // unchecked instead of falling back to a random UUID.
                            throw new RuntimeException(e);
                        } catch (IllegalArgumentException e) {
                            // A uuid file that holds no UUID gets a random one below
                            e.printStackTrace();
                        }catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        
                        // Reached after any caught exception that left uuid unset, so every path
                        // out of this block ends with a UUID to save.
                        if (uuid == null) {
                            uuid = UUID.randomUUID();
                        }

                        // Write the value out to the prefs file
                        prefs.edit()
                                .putString(PREFS_DEVICE_ID, uuid.toString())
                                .commit();
                        
                    }
                }
            }
        }

		m_uniqueIdentifier = uuid.toString();
	}
	
	private void initPackageInfo(Activity activity)
	{
		final PackageManager pm = activity.getPackageManager();
		try
		{
			// Looks up the app's own package; if that fails, the version, identifier and display
			// name stay "".
			final PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
			m_bundleVersion = info.versionName;
			m_bundleIdentifier = info.packageName;
			m_displayName = info.applicationInfo.loadLabel(pm).toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{

			e.printStackTrace();
		}
	}

	private void initScreenInfo(Activity activity)
	{
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		m_nScreenWidth = metrics.widthPixels;
		m_nScreenHeight = metrics.heightPixels;
	}
	
	private void initChannel()
	{
		
	}
	
	/**
	 * Non-static inner Handler that ignores the message contents and acts only on the URL last set
	 * through setUrl.
	 */
	private class RkDeviceHandler extends Handler
	{
		protected Activity m_handlerActivity;
		protected String m_url = null;
		
		public RkDeviceHandler(Activity activity)
		{
			m_handlerActivity =  activity;
		}
		public void setUrl(String url)
		{
			m_url = url;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// ACTION_VIEW lets the system choose an app for the URI's scheme; startActivity throws
			// ActivityNotFoundException when no app can handle it.
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(m_url));
			m_handlerActivity.startActivity(it);
		}		
		
	}
	private RkDeviceHandler m_handler;
};
