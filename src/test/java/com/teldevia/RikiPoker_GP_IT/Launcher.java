package com.teldevia.RikiPoker_GP_IT;

import android.view.KeyEvent;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the game under Robolectric, the host, as Android would launch it
 * (`mvn -q test -Dtest=Launcher`). Not part of the test run. What the game is told, the native
 * game stand-in prints as "game: ..." lines.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() {
		say("launching the game activity");
		ActivityController<RikiPoker> controller = Game.start();
		// Waits until the game is told connectivity is initialised before pressing Back.
		Game.await("RkConnectivity.didInitConnectivity(");
		say("game activity resumed: " + controller.get().getLocalClassName());
		say("pressing Back");
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Game.await("Cocos2dxRenderer.nativeKeyDown(");
		// Paused, stopped and destroyed in the order Android ends an activity.
		controller.pause().stop().destroy();
		say("game activity paused, stopped and destroyed");
	}

	/** Written straight to the process's standard output, beside the game stand-in's lines. */
	private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	private static void say(String line) {
		OUT.println("launcher: " + line);
	}
}
