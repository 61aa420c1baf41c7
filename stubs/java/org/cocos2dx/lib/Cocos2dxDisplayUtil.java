/*
 * Stand-in for the cocos2d-x display helper: density-independent pixels to pixels.
 */
package org.cocos2dx.lib;

public class Cocos2dxDisplayUtil {
	public static int dip2px(float dip, float scale) {
		return (int) (dip * scale + 0.5f);
	}
}
