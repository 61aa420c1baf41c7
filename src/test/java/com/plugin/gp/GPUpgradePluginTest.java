/*
 * Checks the Google Play upgrade flow under Robolectric. GameServer serves a newer version and its
 * package file, and the game compares that version with its own. UpdateManager's dialog, download
 * and installer intent are then examined through Robolectric's shadows.
 */
package com.plugin.gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.rk.update.UpdateManager;
import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GPUpgradePluginTest {
	private RikiPoker game;

	@Before
	public void startGame() throws Exception {
		// The server starts before each test, then a fresh game activity.
		GameServer.start();
		game = Game.start().get();
	}

	/** The admin stand-in holds 1.1.0 (stubs/data/admin-versions.json); the game is 1.0.0. */
	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		assertEquals("{\"verStr\":\"1.0.0\",\"verCode\":1}", GPUpgradePlugin.getCurrentVersion());
		// checkUpgrade answers false right away; the outcome appears later through the handler's
		// log line.
		assertFalse(GPUpgradePlugin.checkUpgrade());
		assertEquals("in<0>", handled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.1.0", shadowOf(dialog).getTitle());
		assertEquals("New tables and faster dealing.", shadowOf(dialog).getMessage());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download runs asynchronously, so the test waits until the installer activity has
		// been started.
		Game.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null, "the installer");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals("file", intent.getData().getScheme());
		// The file the installer points at must match the served package byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/RikiPoker-1.1.0.apk")),
				Files.readAllBytes(Paths.get(intent.getData().getPath())));
	}

	@Test
	public void onlyAnOptionalUpdateCanBeSkipped() {
		// "0" must give an optional dialog; "1" must give a forced one, with no cancel button and
		// not cancelable.
		for (String force : new String[] {"0", "1"}) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("forceUpdate", force);
			data.put("verName", "1.1.0");
			new UpdateManager(game, data).checkUpdateInfo();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			boolean skippable = force.equals("0");
			// A dialog built without a negative button still has that Button, only not visible, so
			// visibility is what gets compared.
			assertEquals(skippable, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
			assertEquals(skippable, shadowOf(dialog).isCancelable());
			// Dismissed so that the next pass reads its own dialog.
			dialog.dismiss();
		}
	}

	@Test
	public void noNewerVersionShowsNoDialog() throws Exception {
		// Making the installed version equal to the server's leaves nothing to offer.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "1.1.0";
		GPUpgradePlugin.checkUpgrade();
		assertEquals("in<1>", handled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** What GPUpgradePlugin's handler logged once its message ran on the main looper. */
	private static String handled() {
		// Waits, because the handler's message runs on the main looper after checkUpgrade has
		// returned.
		Game.waitFor(() -> !ShadowLog.getLogsForTag("handleMessage").isEmpty(), "the update handler");
		return ShadowLog.getLogsForTag("handleMessage").get(0).msg;
	}
}
