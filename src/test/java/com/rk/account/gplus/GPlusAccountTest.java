/*
 * Drives the Google+ login of the running game under Robolectric. Each test sets up the device:
 * the Play services package, a Google account in AccountManager, and the network state. It then
 * asks RkAccountCenter to log in by name and compares the whole login callback line the game
 * reports. The helpers all share the activity that startGame creates before each test. login
 * returns the reported line, so each assertion checks the result code and the message together.
 */
package com.rk.account.gplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.rk.lib.account.RkAccountCenter;
import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GPlusAccountTest {
	private RikiPoker activity;

	@Before
	public void startGame() {
		activity = Game.start().get();
	}

	/**
	 * Registering a package under the Play services name is what the login looks for; the second
	 * test first logs in without it and expects the 'no support google services' failure.
	 */
	private void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * The bundle values are what the first test reads back through getId, getName and getGender,
	 * so a change here needs the same change in those assertions.
	 */
	private void addGoogleAccount() {
		Bundle data = new Bundle();
		data.putString("id", "104563");
		data.putString("displayName", "Ann Lee");
		data.putString("gender", "1");
		AccountManager.get(activity).addAccountExplicitly(new Account("ann@gmail.com", "com.google"), null, data);
	}

	/**
	 * Marks the game's output, requests the login and returns the reported callback line, for
	 * example 'game: RkAccountCenter.onLoginFinished(1, )' on success.
	 */
	private String login() {
		Game.mark();
		RkAccountCenter.getInstance().loginAccountByName("gplus.GPlusAccount");
		return Game.await("RkAccountCenter.onLoginFinished(");
	}

	/**
	 * Meaningful only after a successful login; the cast assumes the current account is the
	 * Google+ one.
	 */
	private GPlusAccount account() {
		return (GPlusAccount) RkAccountCenter.getInstance().getCurAccount();
	}

	@Test
	public void logsInWithTheDevicesGoogleAccountAndOut() {
		installPlayServices();
		addGoogleAccount();
		assertEquals("game: RkAccountCenter.onLoginFinished(1, )", login());
		GPlusAccount account = account();
		assertEquals("104563", account.getId());
		assertEquals("Ann Lee", account.getName());
		assertEquals("1", account.getGender());
		// The profile image URL must end with the size query ?sz=200; the assertion message shows
		// the actual URL when it does not.
		assertTrue(account.getProfileImage(), account.getProfileImage().endsWith("?sz=200"));

		RkAccountCenter.getInstance().logoutAccount();
		// Idle lets the queued logout work run before the client's connection state is checked.
		Game.idle();
		assertFalse(account.m_PlusClient.isConnected());
	}

	@Test
	public void withoutPlayServicesOrOfflineTheLoginFails() {
		addGoogleAccount();
		assertEquals("game: RkAccountCenter.onLoginFinished(0, no support google services)", login());
		installPlayServices();
		// With Play services present but a null active network, the second attempt gets past the
		// services check and must report 'connection failed 7'.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("game: RkAccountCenter.onLoginFinished(0, connection failed 7)", login());
	}

	@Test
	public void withoutAnAccountTheUserIsAskedToAddOne() {
		installPlayServices();
		RkAccountCenter.getInstance().loginAccountByName("gplus.GPlusAccount");
		Game.idle();
		// With no Google account on the device, the login must start an activity for result with
		// request code 1 whose class name contains ChooseTypeAndAccount.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		assertTrue(chooser.intent.getComponent().getClassName().contains("ChooseTypeAndAccount"));
		Game.mark();
		// Cancelling the chooser must end the login with result 0 and the reason 'activity result
		// canceled'.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertEquals("game: RkAccountCenter.onLoginFinished(0, activity result canceled)",
				Game.await("RkAccountCenter.onLoginFinished("));

		RkAccountCenter.getInstance().loginAccountByName("gplus.GPlusAccount");
		Game.idle();
		chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The account is added only after the chooser has started, as if the user created it
		// there, so the OK result lets the login finish with it.
		addGoogleAccount();
		Game.mark();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertEquals("game: RkAccountCenter.onLoginFinished(1, )", Game.await("RkAccountCenter.onLoginFinished("));
		assertEquals("Ann Lee", account().getName());
	}
}
