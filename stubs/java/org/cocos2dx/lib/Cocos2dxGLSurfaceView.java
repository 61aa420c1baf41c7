/*
 * Stand-in for the cocos2d-x 2.x engine's GL surface view: a plain GLSurfaceView that holds the
 * stand-in renderer. No GL context is made.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private final Cocos2dxRenderer mRenderer = new Cocos2dxRenderer();

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
	}

	public Cocos2dxRenderer getCocos2dxRenderer() {
		return mRenderer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isEnabled();
	}
}
