/*
 * Runs the Twitter account through its web sign-in against TwitterServer, which is started before
 * each test and records the tweets the game posts. openSignInPage asks the account center for a
 * login and waits for the sign-in activity. answer then plays the browser: it submits a form to
 * the loaded authenticate URL and passes the redirect Location to the activity's web client, which
 * ends the login. The tests check the logged-in profile, posting text and a photo, a cancelled
 * sign-in, reuse of the token across a game restart until logout, and the error message of a
 * refused post.
 */
package com.rk.account.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rk.lib.account.RkAccount;
import com.rk.lib.account.RkAccountCenter;
import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class RkTwitterAccountTest {
	private RikiPoker m_game;

	@Before
	public void startGame() throws Exception {
		TwitterServer.start();
		m_game = Game.start().get();
	}

	@Test
	public void signInOnTheWebPageThenPostStatusAndPhoto() throws Exception {
		ActivityController<RkTwitterActivity> web = openSignInPage();
		// The web view's first page must be the server's authenticate URL carrying an oauth_token
		// query parameter.
		assertTrue(shadowOf(web.get().m_webView).getLastLoadedUrl().startsWith(TwitterServer.BASE + "/oauth/authenticate?oauth_token="));
		answer(web, "&screen_name=riki");
		Game.await("RkAccountCenter.onLoginFinished(1, )");
		RkAccount account = RkAccountCenter.getInstance().getCurAccount();
		assertEquals("riki", account.getName());
		// The expected image URL joins the server base, the account id and the screen name given
		// in the form, with the _bigger suffix.
		assertEquals(TwitterServer.BASE + "/profile_images/" + account.getId() + "/riki_bigger.png", account.getProfileImage());

		Game.mark();
		RkAccountCenter.getInstance().postStatus("Royal flush!");
		Game.await("RkAccountCenter.onPostStatusFinished(true, 0, ");
		assertEquals("Royal flush!", lastTweet().text);
		// The server keeps the user id as a number, so it is turned into a string before being
		// compared with the account id.
		assertEquals(account.getId(), "" + lastTweet().userId);

		// Arbitrary bytes are written to a cache file; the final assertion checks that the server
		// received exactly these bytes as the photo's media.
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n', 0, (byte) 0xff};
		File photo = new File(m_game.getCacheDir(), "hand.png");
		Files.write(photo.toPath(), image);
		Game.mark();
		RkAccountCenter.getInstance().postPhoto("My hand", photo.getPath());
		Game.await("RkAccountCenter.onPostPhotoFinished(true, 0, ");
		assertEquals("My hand", lastTweet().text);
		assertArrayEquals(image, lastTweet().media);
	}

	@Test
	public void aCallbackWithoutVerifierIsACancel() throws Exception {
		// A form with a cancel field and no screen name must end the login with result 0 and an
		// empty message.
		answer(openSignInPage(), "&cancel=Cancel");
		Game.await("RkAccountCenter.onLoginFinished(0, )");
	}

	@Test
	public void aSecondLoginInTheSameRunOrARestartedGameReusesTheTokenUntilLogout() throws Exception {
		answer(openSignInPage(), "&screen_name=lucia");
		Game.await("RkAccountCenter.onLoginFinished(1, )");
		String id = RkAccountCenter.getInstance().getCurAccount().getId();
		Game.mark();
		// The second login in the same run must succeed at once, and the post after it must still
		// be accepted with the same token.
		RkAccountCenter.getInstance().loginAccountByName("twitter.RkTwitterAccount");
		Game.await("RkAccountCenter.onLoginFinished(1, )");
		RkAccountCenter.getInstance().postStatus("Same run, same token");
		Game.await("RkAccountCenter.onPostStatusFinished(true, 0, ");

		// A fresh game activity must finish the login without starting any activity and with the
		// same id and name, so the token and profile come from what the first login stored.
		m_game = Game.start().get();
		RkAccountCenter.getInstance().loginAccountByName("twitter.RkTwitterAccount");
		Game.await("RkAccountCenter.onLoginFinished(1, )");
		assertNull(shadowOf(m_game).getNextStartedActivity());
		assertEquals(id, RkAccountCenter.getInstance().getCurAccount().getId());
		assertEquals("lucia", RkAccountCenter.getInstance().getCurAccount().getName());

		RkAccountCenter.getInstance().logoutAccount();
		Game.idle();
		// Logout must leave the logged-in flag false and the token empty in the default shared
		// preferences; the defaults true and null make a missing key fail both checks.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_game);
		assertFalse(pref.getBoolean(RkTwitterSession.PreferenceTwitterIsLoggedIn, true));
		assertEquals("", pref.getString(RkTwitterSession.PreferenceTwitterOauthToken, null));
	}

	@Test
	public void aRefusedPostReportsTwittersMessage() throws Exception {
		answer(openSignInPage(), "&screen_name=marco");
		Game.await("RkAccountCenter.onLoginFinished(1, )");
		// Revoking this user's token on the server makes the next post fail with a result starting
		// '401:', and the server's error text must appear among the game's lines.
		TwitterServer.revoke(Long.parseLong(RkAccountCenter.getInstance().getCurAccount().getId()));
		Game.mark();
		RkAccountCenter.getInstance().postStatus("Full house");
		Game.await("RkAccountCenter.onPostStatusFinished(false, 0, 401:");
		assertTrue(String.join("\n", Game.lines()).contains("Invalid or expired token."));
	}

	/** The game asks for a Twitter login; returns the sign-in activity that the login started. */
	private ActivityController<RkTwitterActivity> openSignInPage() throws Exception {
		RkAccountCenter.getInstance().loginAccountByName("twitter.RkTwitterAccount");
		Intent intent = null;
		// The sign-in activity may appear only after a delay, so this polls up to 500 times every
		// 20 ms, about ten seconds, running the main loop each time.
		for (int i = 0; i < 500 && intent == null; i++) {
			Thread.sleep(20);
			Game.idle();
			intent = shadowOf(m_game).getNextStartedActivity();
		}
		assertNotNull(intent);
		// The started intent builds the real sign-in activity, taken through setup so its web view
		// has loaded the authenticate page.
		return Robolectric.buildActivity(RkTwitterActivity.class, intent).setup();
	}

	/** Plays the user's browser: sends the sign-in form back, hands the redirect to the web client, closes the activity. */
	private void answer(ActivityController<RkTwitterActivity> web, String form) throws Exception {
		RkTwitterActivity activity = web.get();
		// Appending the form to the last loaded URL submits the sign-in; redirects are not
		// followed, so the callback URL stays in the Location header.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(activity.m_webView).getLastLoadedUrl() + form).openConnection();
		page.setInstanceFollowRedirects(false);
		// Handing the callback URL to onPageFinished is how the activity learns the outcome, and
		// it must then be finishing.
		activity.m_webViewClient.onPageFinished(activity.m_webView, page.getHeaderField("Location"));
		assertTrue(activity.isFinishing());
		web.pause().stop().destroy();
	}

	/**
	 * Throws an index error when the server has recorded no tweet yet.
	 */
	private static TwitterServer.Tweet lastTweet() {
		List<TwitterServer.Tweet> tweets = TwitterServer.tweets();
		return tweets.get(tweets.size() - 1);
	}
}
