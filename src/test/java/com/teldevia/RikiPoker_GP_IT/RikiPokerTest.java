/*
 * Starts the game the way Android would and checks the start-up work. The device settings are sent
 * to the native game as JSON, the connectivity module reports in, the screen is kept on, the
 * bundle id is the package name and an analytics session opens. Back is then passed to the native
 * side, and tearing the activity down closes the session.
 */
package com.teldevia.RikiPoker_GP_IT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.rk.lib.device.RkDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RikiPokerTest {

	@Test
	public void startSetsUpTheModulesAndHandsBackToTheGame() {
		ActivityController<RikiPoker> controller = Game.start();
		RikiPoker game = controller.get();

		// Game.start marks the log before creation, so this line was sent during start-up.
		assertTrue(Game.lines().contains("game: DevicePlugin.nativeCallback({\"CLIENT_ID\":\"3\","
				+ "\"RIKI_POKER_ADMIN\":\"http://localhost:18080/admin\",\"DEFAULT_LAN\":\"it\"})"));
		Game.await("RkConnectivity.didInitConnectivity(");
		assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals("com.teldevia.RikiPoker_GP_IT", RkDevice.getInstance().bundleIdentifier());
		assertTrue(FlurryAgent.sessionOpen);
		assertEquals("YOUR_UMS_APPKEY", FlurryAgent.sessionKey);

		Game.mark();
		// onKeyDown returns true for Back, and the key reaches the native renderer as code 4,
		// which is KEYCODE_BACK.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Game.await("Cocos2dxRenderer.nativeKeyDown(4)");

		controller.pause().stop().destroy();
		// The stub's sessionOpen flag is cleared only by onEndSession, so the teardown must have
		// ended the session.
		assertTrue(!FlurryAgent.sessionOpen);
	}
}
