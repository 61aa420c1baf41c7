/*
 * Exercises in-app purchases through GooglePayIAP2, with PlayBilling serving the billing service
 * and PlayPayments and GameServer handling orders and verification. buy creates an order and
 * starts a purchase through RkIAPCenter, passing the sku, the order as payload and the platapi
 * URL. answerBuyScreen waits for the buy screen the purchase launches and returns PlayBilling's
 * answer to the game's onActivityResult. The tests check the game's callback line, the order state
 * in PlayPayments and the purchases the store still holds. They cover a success, a missing store,
 * an unknown product, an unpaid buy, a failed verification and a kept purchase.
 */
package com.rk.iap.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.rk.lib.iap.RkIAP;
import com.rk.lib.iap.RkIAPCenter;
import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.GameServer;
import standin.PlayBilling;
import standin.PlayPayments;

@RunWith(RobolectricTestRunner.class)
public class GooglePayIAP2Test {
	private RikiPoker game;
	private PlayBilling store;
	/**
	 * The buy screen answered last, so the next wait ends only when a new request is launched.
	 */
	private ShadowActivity.IntentSenderRequest lastBuyScreen;

	@Before
	public void startGame() throws Exception {
		GameServer.start();
		game = Game.start().get();
		store = new PlayBilling(game);
	}

	@Test
	public void paidPurchaseEndsInSuccessWithTheServersRiki() throws Exception {
		installPlayStore();
		store.setPays(true);
		String order = buy("riki_550");
		// The game surface must be disabled while a purchase is under way and enabled again once
		// it ends.
		assertFalse(game.getCocos2dxSurfaceView().isEnabled());
		answerBuyScreen();
		// Before the result reaches the game, the order id must already be saved in the
		// Iab.TransQueue file in the files directory.
		assertTrue(new String(Files.readAllBytes(new File(game.getFilesDir(), "Iab.TransQueue").toPath())).contains(order));
		assertEquals("game: RkIAPCenter.didIAPSuccess({\"riki\":550})", Game.await("RkIAPCenter.didIAP"));
		assertTrue(game.getCocos2dxSurfaceView().isEnabled());
		assertEquals("consumed", PlayPayments.state(order));
	}

	@Test
	public void withoutPlayStoreFails101ThenUnknownProductFails401ThenUnpaidBuyCancelsTheOrder() throws Exception {
		// Without the store package and binding, the purchase must fail with code 101 and leave
		// the surface enabled.
		buy("riki_100");
		assertEquals("game: RkIAPCenter.didIAPFailed(101, null)", Game.await("RkIAPCenter.didIAP"));
		assertTrue(game.getCocos2dxSurfaceView().isEnabled());

		installPlayStore();
		store.setPays(true);
		String unknown = buy("riki_777");
		assertEquals("game: RkIAPCenter.didIAPFailed(401, IabResult: Unable to buy item (response: 4))", Game.await("RkIAPCenter.didIAP"));
		// The unknown product's order is cancelled later, so the test waits for it; no buy screen
		// may have been launched for it.
		Game.waitFor(() -> "cancelled".equals(PlayPayments.state(unknown)), "the unknown product's order to be cancelled");
		assertEquals(null, shadowOf(game).getLastIntentSenderRequest());

		// With payment refused, the answered buy screen must cancel the order and the game must
		// report no line at all.
		store.setPays(false);
		String order = buy("riki_100");
		answerBuyScreen();
		Game.waitFor(() -> "cancelled".equals(PlayPayments.state(order)), "the order to be cancelled");
		assertEquals("cancelled", PlayPayments.state(order));
		assertTrue(game.getCocos2dxSurfaceView().isEnabled());
		assertEquals(0, Game.lines().size());
	}

	@Test
	public void wrongKeyFailsThenThatPurchaseIsVerifiedAndConsumedBeforeTheNextBuy() throws Exception {
		installPlayStore();
		store.setPays(true);
		// Another secret for order_success makes verification fail with 500 and 320; the finally
		// block restores the usual secret so the next buy in this test can verify.
		PlayPayments.setSecret("order_success", "ANOTHER_SECRET");
		String earlier;
		try {
			earlier = buy("riki_100");
			answerBuyScreen();
			assertEquals("game: RkIAPCenter.didIAPFailed(500, 320)", Game.await("RkIAPCenter.didIAP"));
		} finally {
			PlayPayments.setSecret("order_success", "VERIFY_ORDER_SECRET_PLACEHOLDER");
		}
		// The purchase whose verification failed is still held by the store, as one entry in
		// INAPP_PURCHASE_DATA_LIST.
		assertEquals(1, store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

		String order = buy("riki_1200");
		answerBuyScreen();
		assertEquals("game: RkIAPCenter.didIAPSuccess({\"riki\":1200})", Game.await("RkIAPCenter.didIAP"));
		// The earlier purchase must be verified and consumed along with the new one, leaving the
		// store with no held purchases.
		assertEquals("consumed", PlayPayments.state(earlier));
		assertEquals("consumed", PlayPayments.state(order));
		assertEquals(0, store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	@Test
	public void aKeptNonConsumableDoesNotStopTheNextBuy() throws Exception {
		installPlayStore();
		store.setPays(true);
		// NCS_vip must succeed; at the end one purchase is still held while the riki_100 order is
		// consumed, so the held item does not block the next buy.
		buy("NCS_vip");
		answerBuyScreen();
		assertTrue(Game.await("RkIAPCenter.didIAP").startsWith("game: RkIAPCenter.didIAPSuccess("));

		String order = buy("riki_100");
		answerBuyScreen();
		assertEquals("game: RkIAPCenter.didIAPSuccess({\"riki\":100})", Game.await("RkIAPCenter.didIAP"));
		assertEquals("consumed", PlayPayments.state(order));
		assertEquals(1, store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	/** The host's part: the Play Store installed, its billing service bound to the stand-in. */
	private void installPlayStore() {
		// Both steps are needed: the package makes the store visible, and the binding routes the
		// billing service intent to the PlayBilling instance.
		shadowOf(game.getPackageManager()).addPackage("com.android.vending");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
	}

	/** The game's part: an order from its server, then the purchase through the IAP center. */
	private String buy(String sku) {
		// The order is created first and set as the payload; the returned id is what the tests
		// pass to PlayPayments.state.
		String order = PlayPayments.newOrder(sku);
		RkIAP iap = RkIAPCenter.getInstance().createIAPByName("googlepay.GooglePayIAP2");
		iap.setSign(sku);
		iap.setPlayload(order);
		iap.setOtherInfo("platapi", GameServer.BASE + "/platapi");
		Game.mark();
		RkIAPCenter.getInstance().startPurchase();
		// Idle runs the queued start of the purchase, so the caller can check its first effects
		// right away.
		Game.idle();
		return order;
	}

	/** Waits for the buy screen, then hands its answer to the game activity as Android would. */
	private void answerBuyScreen() throws Exception {
		final ShadowActivity activity = shadowOf(game);
		// The comparison is by identity with the request answered last, so two answers in a row
		// wait for a second launch.
		Game.waitFor(() -> activity.getLastIntentSenderRequest() != lastBuyScreen, "the buy screen");
		lastBuyScreen = activity.getLastIntentSenderRequest();
		PlayBilling.Answer answer = store.buyScreenAnswer();
		// The launched screen's request code goes back with the result code and data that
		// PlayBilling gives for its pay setting.
		game.onActivityResult(lastBuyScreen.requestCode, answer.resultCode, answer.data);
	}
}
