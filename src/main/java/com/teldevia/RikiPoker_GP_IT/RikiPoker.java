/*
 * The game's main Cocos2d-x activity. It creates the three plugins and initialises the Rk library
 * singletons in onCreate. It then forwards each lifecycle step and activity result to the account
 * and purchase centers. A Flurry session is opened in onStart and closed in onDestroy. The Back
 * key is passed to the game renderer on the GL thread.
 */
package com.teldevia.RikiPoker_GP_IT;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.plugin.gp.GPUpgradePlugin;
import com.plugin.gp.LogAnalysisPlugin;
import com.plugin.rk.DevicePlugin;
import com.rk.lib.account.RkAccountCenter;
import com.rk.lib.connectivity.RkConnectivity;
import com.rk.lib.device.RkDevice;
import com.rk.lib.gcm.RkGcm;
import com.rk.lib.http.RkHttpCenter;
import com.rk.lib.iap.RkIAPCenter;
import com.rk.lib.photo.RkPhotoView;
import com.rk.lib.webview.RkWebViewManager;
import com.rk.update.StringUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class RikiPoker extends Cocos2dxActivity{
	
	static {
        // Loads the native "game" library when the class loads, before DevicePlugin's constructor
        // calls its native method.
        System.loadLibrary("game");
    }
	
	/**
	 * The plugins stay null until onCreate creates them.
	 */
	protected GPUpgradePlugin gpUpgradePlugin = null;
	protected DevicePlugin devicePlugin = null;
	protected LogAnalysisPlugin logAnaPlugin = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				        
        if(gpUpgradePlugin == null) {
        	// The plugin constructors set the static instances that their static methods later
        	// rely on.
        	gpUpgradePlugin = new GPUpgradePlugin(this);
        }
        gpUpgradePlugin.onCreate(savedInstanceState);   
		
        if(devicePlugin == null) {
        	devicePlugin = new DevicePlugin(this);
        }       
        
        if(logAnaPlugin == null) {
        	logAnaPlugin = new LogAnalysisPlugin(this);
        }
        
        Log.d("", "RikiPoker onCreate");
        // add for some plugins  
        RkDevice.getInstance().init();
        RkWebViewManager.getInstance().init();
    	RkConnectivity.getInstance().init();
    	RkHttpCenter.getInstance().init();
    	RkAccountCenter.getInstance().init();
    	// The account and purchase centers get the saved state right after init.
    	RkAccountCenter.getInstance().setActivityBundle(savedInstanceState);
    	RkIAPCenter.getInstance().init();
    	RkIAPCenter.getInstance().setActivityBundle(savedInstanceState);
    	RkGcm.getInstance().init();
    	RkPhotoView.getInstance().init();
	}
	
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB565 with a 16-bit depth and 8-bit stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Starts a Flurry session with the UMS_APPKEY metadata value; onDestroy ends it.
        FlurryAgent.onStartSession(this, StringUtils.getMetaDataValue(this, "UMS_APPKEY"));
        FlurryAgent.setLogEvents(true);
        RkAccountCenter.getInstance().onActivityStart();
        RkIAPCenter.getInstance().onActivityStart();
        Log.i("state", "RikiPoker::onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		RkAccountCenter.getInstance().onActivityResume();
		RkIAPCenter.getInstance().onActivityResume();
		Log.i("state", "RikiPoker::onResume");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i("RikiPoker", "requestCode=" + requestCode + ";" + "resultCode=" + resultCode);
		// Every result goes to all three handlers, in this order, whatever its request code.
		RkPhotoView.getInstance().onActivityResult(requestCode, resultCode, data);
		RkAccountCenter.getInstance().onActivityResult(requestCode, resultCode, data);
		RkIAPCenter.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		RkAccountCenter.getInstance().onActivityPause();
		RkIAPCenter.getInstance().onActivityPause();
		Log.i("state", "RikiPoker::onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		RkAccountCenter.getInstance().onActivityStop();
		RkIAPCenter.getInstance().onActivityStop();
		Log.i("state", "RikiPoker::onStop");
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
        // Ends the Flurry session opened in onStart.
        FlurryAgent.onEndSession(this);
        RkAccountCenter.getInstance().onActivityDestroy();
        RkIAPCenter.getInstance().onActivityDestroy();
        RkGcm.getInstance().onActivityDestroy();
		Log.i("state", "RikiPoker::onDestroy");
	}
	
	public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
	}
	
	public boolean onKeyDown( int keyCode, KeyEvent keyEvent )
	{
	    boolean isKeyHandled = false;

        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            // The renderer is called on the GL thread so the game handles Back in its own thread.
            this.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                	getCocos2dxSurfaceView().getCocos2dxRenderer().handleKeyDown( KeyEvent.KEYCODE_BACK );
                }
            });

            // Back is reported handled, so the default Back action in the superclass does not run.
            isKeyHandled = true;  
        }

	    if ( !isKeyHandled )
            isKeyHandled = super.onKeyDown( keyCode, keyEvent );
        
	    return isKeyHandled;
	}
}
