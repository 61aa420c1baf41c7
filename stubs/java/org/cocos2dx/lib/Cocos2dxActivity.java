/*
 * Stand-in for the cocos2d-x 2.x engine's Cocos2dxActivity (the host engine is not rebuilt).
 * Only the members that the project calls: it keeps the running activity, shows the view that
 * onCreateView() builds, and runs "GL thread" work on the main looper, where this stand-in's
 * renderer lives.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sActivity;
	private Cocos2dxGLSurfaceView mGLSurfaceView;
	private final Handler mGLHandler = new Handler(Looper.getMainLooper());

	public static Context getContext() {
		return sActivity;
	}

	public static Cocos2dxActivity getActivity() {
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		FrameLayout frame = new FrameLayout(this);
		mGLSurfaceView = onCreateView();
		frame.addView(mGLSurfaceView);
		setContentView(frame);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public Cocos2dxGLSurfaceView getCocos2dxSurfaceView() {
		return mGLSurfaceView;
	}

	public void runOnGLThread(Runnable runnable) {
		mGLHandler.post(runnable);
	}

	/** The game view takes touches only while enabled. */
	public void setTouchEnabled(boolean enabled) {
		mGLSurfaceView.setEnabled(enabled);
	}
}
