/*
 * Checks RkConnectivity against the shadowed ConnectivityManager. The test sets the network info
 * for each type and the active network, then sends the connectivity broadcast. It waits for the
 * game's change callback before reading the overall, wifi and mobile checks.
 */
package com.rk.lib.connectivity;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RkConnectivityTest {

	@Test
	public void theGameHearsOfChangesAndTheChecksFollowTheNetworks() {
		RikiPoker game = Game.start().get();
		RkConnectivity c = RkConnectivity.getInstance();
		ShadowConnectivityManager networks = shadowOf(game.getSystemService(ConnectivityManager.class));
		networks.setNetworkInfo(TYPE_WIFI, network(TYPE_WIFI, false));
		networks.setNetworkInfo(TYPE_MOBILE, network(TYPE_MOBILE, false));
		// With both networks down and no active network, the broadcast must report false and all
		// three checks must be false.
		networks.setActiveNetworkInfo(null);
		game.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
		Game.await("RkConnectivity.didConnectivityChange(false)");
		assertFalse(c.isNetworkConnected() || c.isWifiConnected() || c.isMobileConnected());

		// Only the active network becomes a connected wifi network; the mobile info stays
		// disconnected, so the mobile check must remain false.
		networks.setActiveNetworkInfo(network(TYPE_WIFI, true));
		Game.mark();
		game.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
		Game.await("RkConnectivity.didConnectivityChange(true)");
		assertTrue(c.isNetworkConnected() && c.isWifiConnected() && !c.isMobileConnected());
	}

	private static NetworkInfo network(int type, boolean up) {
		// One flag sets both the available and the connected state, with subtype 0.
		return ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, up, up);
	}
}
