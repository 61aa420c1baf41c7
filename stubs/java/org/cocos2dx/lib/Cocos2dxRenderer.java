/*
 * Stand-in for the cocos2d-x 2.x engine's renderer: hands keys to the native game (the game
 * stand-in in stubs/native prints them). It draws nothing.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
	public void handleKeyDown(int keyCode) {
		nativeKeyDown(keyCode);
	}

	private static native void nativeKeyDown(int keyCode);
}
