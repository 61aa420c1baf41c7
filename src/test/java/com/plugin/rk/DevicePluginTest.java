/*
 * Checks DevicePlugin and RkDevice under Robolectric. Their IDs must survive a game restart and
 * differ between devices. The app, device, network, clipboard and URL calls must answer from the
 * game's package and system services.
 */
package com.plugin.rk;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.rk.lib.device.RkDevice;
import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {

	@Test
	public void factsAreTheAppsAndIdsStayAcrossARestart() {
		Game.start();
		// Both IDs come from a first start and are compared after a second one.
		String id = DevicePlugin.getUUID(), unique = RkDevice.getInstance().uniqueIdentifier();
		assertEquals(id, DevicePlugin.getName());
		RikiPoker game = Game.start().get();
		RkDevice device = RkDevice.getInstance();
		// The plugin's ID is stored in the device_id_plugin.xml preferences under
		// device_id_plugin, and that stored value is what keeps it across the restart.
		assertEquals(id, game.getSharedPreferences("device_id_plugin.xml", 0).getString("device_id_plugin", null));
		assertEquals(id, DevicePlugin.getUUID());
		assertEquals(unique, device.uniqueIdentifier());
		assertEquals("1.0.0 https://play.google.com/store/apps/details?id=com.teldevia.RikiPoker_GP_IT poker",
				DevicePlugin.appVesion() + " " + DevicePlugin.getDownloadUrl() + " " + DevicePlugin.getGameType());
		DisplayMetrics screen = game.getResources().getDisplayMetrics();
		// The expected values are built from Robolectric's build, model and display metrics, so
		// they follow whatever configuration runs.
		assertEquals("1.0.0 com.teldevia.RikiPoker_GP_IT RikiPoker " + Build.VERSION.RELEASE + " " + Build.MODEL + " "
				+ screen.widthPixels + "x" + screen.heightPixels, device.bundleVersion() + " " + device.bundleIdentifier() + " "
				+ device.displayName() + " " + device.sytstemVersion() + " " + device.deviceName() + " "
				+ device.screenWidth() + "x" + device.screenHeight());
	}

	/** Robolectric's device answers as current ones do: the placeholder MAC, no device ID, an unknown serial. */
	@Test
	public void devicesWithOnlyPlaceholderOrSharedIdsStillGetIdsOfTheirOwn() {
		// Both simulated devices report this same ANDROID_ID, so it cannot tell them apart.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Set<String> ids = new HashSet<String>();
		// Two passes model two devices: clearing both preference files after each start makes the
		// next start behave as a fresh install.
		for (int device = 0; device < 2; device++) {
			RikiPoker game = Game.start().get();
			ids.add(DevicePlugin.getUUID());
			ids.add(RkDevice.getInstance().uniqueIdentifier());
			game.getSharedPreferences("device_id_plugin.xml", 0).edit().clear().commit();
			game.getSharedPreferences("rk_device_id.xml", 0).edit().clear().commit();
		}
		// Four distinct values means the plugin and RkDevice IDs differ from each other and
		// between the two devices.
		assertEquals(ids.toString(), 4, ids.size());
	}

	@Test
	public void networkClipboardAndUrlGoThroughTheDevice() {
		RikiPoker game = Game.start().get();
		assertTrue(DevicePlugin.getIsNetConnected());
		// Mobile and Wi-Fi are both marked disconnected, after which the plugin must report no
		// connection.
		for (int type : new int[] {TYPE_MOBILE, TYPE_WIFI}) {
			shadowOf(game.getSystemService(ConnectivityManager.class)).setNetworkInfo(type,
					ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, false, false));
		}
		assertFalse(DevicePlugin.getIsNetConnected());

		DevicePlugin.setClipboardText("table 7");
		RkDevice.getInstance().openURL("http://localhost/rules");
		// The clipboard and URL calls take effect only once the main looper runs.
		Game.idle();
		assertEquals("table 7", game.getSystemService(ClipboardManager.class).getText().toString());
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://localhost/rules", view.getAction() + " " + view.getDataString());
	}
}
