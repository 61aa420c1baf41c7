/*
 * Stand-in for the cocos2d-x display parameters: the screen size in pixels and the font scale of
 * the context's display.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.DisplayMetrics;

public class Cocos2dxDisplayParams {
	public float fontScale;
	public int screenWidth;
	public int screenHeight;

	public static Cocos2dxDisplayParams getInstance(Context context) {
		Cocos2dxDisplayParams params = new Cocos2dxDisplayParams();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		params.fontScale = metrics.scaledDensity;
		params.screenWidth = metrics.widthPixels;
		params.screenHeight = metrics.heightPixels;
		return params;
	}
}
