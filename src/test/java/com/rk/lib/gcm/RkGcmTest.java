/*
 * Tests RkGcm's push flow: the registration requested at game start, delivery of the registration
 * id, and RECEIVE messages turned into notifications that reopen the game. deliver plays the
 * framework: it broadcasts a c2dm intent, creates the service the receiver started and waits until
 * that service stops itself. A notification's saved intent starts a fresh activity, which must
 * hand the notification's extra to the game. The last test starts the game without the framework
 * package and expects only a log line.
 */
package com.rk.lib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.teldevia.RikiPoker_GP_IT.GCMIntentService;
import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class RkGcmTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A package under this name is what makes the game ask for registration; the last test leaves
	 * it out.
	 */
	private void installFramework() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
	}

	/** The framework's part: a broadcast to the manifest's receiver; the service it starts is run to its end. */
	private void deliver(String action, String... extras) throws InterruptedException {
		// The category is the app's package name; the extras are read as key and value pairs.
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// Cleared first, so the next started service is the one this broadcast caused.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(intent);
		Game.idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The service is started with start id 1, which the loop below waits to see in stopSelf,
		// polling up to 500 times every 20 ms.
		ServiceController<GCMIntentService> controller = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		ShadowService service = shadowOf(controller.get());
		for (int i = 0; i < 500 && service.getStopSelfId() != 1; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, service.getStopSelfId());
		controller.destroy();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registersAndPushedMessageReachesGameThroughNotification() throws Exception {
		installFramework();
		ActivityController<RikiPoker> game = Game.start();
		Intent register = shadowOf(app).getNextStartedService();
		// The register request must go to the framework package, carrying the sender extra and a
		// parcelable app extra.
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));

		deliver("REGISTRATION", "registration_id", "reg-42");
		Game.await("RkGcm.onRegisterFinished(reg-42");
		assertEquals("reg-42", RkGcm.getInstance().getRegistrationId());

		// The other_info value must be carried into the notification's content intent under
		// RkGcm.OtherInfo.
		deliver("RECEIVE", "title", "Poker night", "content", "Table is open", "ticker", "New table", "other_info", "room=7");
		Notification n = notifications().get(0);
		assertEquals("Poker night", shadowOf(n).getContentTitle().toString());
		assertEquals("Table is open", shadowOf(n).getContentText().toString());
		assertEquals("New table", n.tickerText.toString());
		// The auto-cancel flag must be set, so the notification is removed once it is opened.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(RikiPoker.class.getName(), open.getComponent().getClassName());
		assertEquals("room=7", open.getStringExtra(RkGcm.OtherInfo));

		// The player closes the game and opens the notification: it starts on a fresh process from its intent.
		game.pause().stop().destroy();
		Game.mark();
		// Clearing the singleton imitates a new process, so the message must reach the game from
		// the intent alone.
		RkGcm.s_instance = null;
		game = Robolectric.buildActivity(RikiPoker.class, open).setup();
		Game.await("RkGcm.onMessage(room=7");
		game.pause().stop().destroy();
		shadowOf(app).clearStartedServices();

		// A later start reads the kept registration id and asks for none.
		Game.start();
		assertEquals("reg-42", RkGcm.getInstance().getRegistrationId());
		// Once a registration id is kept, no register service may be started.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void notificationFallsBackAndNeedsExtras() throws Exception {
		installFramework();
		Game.start();
		long before = System.currentTimeMillis();
		deliver("RECEIVE", "content", "Table is open");
		Notification n = notifications().get(0);
		// Without a title, the app label is used as the title and the content doubles as the
		// ticker.
		assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), shadowOf(n).getContentTitle().toString());
		assertEquals("Table is open", n.tickerText.toString());
		assertTrue(n.when >= before && n.when <= System.currentTimeMillis());

		// A RECEIVE without extras must add no notification, leaving the count at one.
		deliver("RECEIVE");
		assertEquals(1, notifications().size());
	}

	@Test
	public void withoutFrameworkGameStartsAndCloses() {
		Game.start().pause().stop().destroy();
		// Without the framework the game must still start and close, and log 'RkGcm not support
		// gcm' under the tag RkGcm.
		assertTrue(ShadowLog.getLogsForTag("RkGcm").stream().anyMatch(l -> l.msg.equals("RkGcm not support gcm")));
	}
}
