package com.teldevia.RikiPoker_GP_IT;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts the game as Android would on a fresh process, and reads what the game
 * stand-in (stubs/native/libgame.c) was told, through the GAME_LOG file that surefire names.
 */
public final class Game {
	/**
	 * System.getenv gives null for an unset GAME_LOG, and Paths.get then throws, so this class
	 * fails to load.
	 */
	private static final Path LOG = Paths.get(System.getenv("GAME_LOG"));
	private static long s_mark;

	private Game() {
	}

	/** A fresh process: the modules' singletons are dropped, then the game activity is created, started and resumed. */
	public static ActivityController<RikiPoker> start() {
		// Dropped before the activity is built, so the modules attach to this activity and not to
		// one from an earlier test.
		resetSingletons();
		// Marked before setup, so lines printed during start-up are part of lines().
		mark();
		ActivityController<RikiPoker> controller = Robolectric.buildActivity(RikiPoker.class).setup();
		idle();
		return controller;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lines printed by the game stand-in from here on are what lines() returns. */
	public static void mark() {
		try {
			// A log that does not exist yet counts as empty, so lines() reads it from the start
			// once it appears.
			s_mark = Files.exists(LOG) ? Files.size(LOG) : 0;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The game stand-in's lines since the last mark. */
	public static List<String> lines() {
		List<String> result = new ArrayList<String>();
		try {
			if (Files.exists(LOG)) {
				byte[] all = Files.readAllBytes(LOG);
				// s_mark is a byte offset, so the bytes are sliced before they are decoded.
				String text = new String(all, (int) s_mark, all.length - (int) s_mark, StandardCharsets.UTF_8);
				for (String line : text.split("\n")) {
					// Empty pieces, including the one after a final newline, are dropped.
					if (!line.isEmpty()) {
						result.add(line);
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/** Waits (running the main looper) until the game stand-in prints a line that starts with the prefix, and returns it. */
	public static String await(String prefix) {
		// A one-element array, because the lambda may only capture effectively final locals.
		final String[] found = new String[1];
		waitFor(() -> {
			for (String line : lines()) {
				if (line.startsWith("game: " + prefix)) {
					found[0] = line;
					return true;
				}
			}
			return false;
		}, "the game to be told " + prefix);
		return found[0];
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition, String what) {
		// The condition is checked before the deadline in each round, so a condition that already
		// holds returns even when time is up.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round runs the main looper, so work posted there from other threads gets done.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; the game was told " + lines());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void resetSingletons() {
		// Each name must match a declared static field of that class exactly, or getDeclaredField
		// throws and every start fails.
		String[][] singletons = {
			{"com.rk.lib.account.RkAccountCenter", "s_instance"},
			{"com.rk.lib.iap.RkIAPCenter", "s_instance"},
			{"com.rk.lib.gcm.RkGcm", "s_instance"},
			{"com.rk.lib.loadingview.RkLoadingView", "s_instance"},
			{"com.rk.lib.webview.RkWebViewManager", "s_insatnce"},
			{"com.rk.lib.device.RkDevice", "s_Instance"},
			{"com.rk.lib.connectivity.RkConnectivity", "s_connectivity"},
			{"com.rk.account.twitter.RkTwitterSession", "s_instance"},
			{"com.facebook.Session", "activeSession"},
			{"com.facebook.Session", "staticContext"},
			{"com.rk.lib.photo.RkPhotoView", "s_instance"},
			{"com.rk.lib.http.RkHttpCenter", "s_instance"},
		};
		try {
			for (String[] singleton : singletons) {
				Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				// The receiver is null because the fields are static. Field.set throws on a static
				// final field even after setAccessible.
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
