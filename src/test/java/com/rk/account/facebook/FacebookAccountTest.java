/*
 * Runs RkAccountCenter's Facebook login, profile, friends, posting, invite and logout flows
 * against GraphServer on a local port, driving the SDK's own LoginActivity under Robolectric. A
 * test either caches a token so the session opens without a page, or opens the login page and
 * answers it by loading into its WebView the redirect a successful sign-in produces. Results are
 * read from the game's callback lines through Game.await, Game.mark and Game.lines, and from the
 * posts GraphServer keeps.
 */
package com.rk.account.facebook;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.rk.lib.account.RkAccountCenter;
import com.rk.lib.photo.RkPhotoView;
import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.AndroidHttps;
import standin.GraphServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookAccountTest {
	/**
	 * Every permission the game may ask for; a cached login granted all of them can post without
	 * another page.
	 */
	private static final String[] ALL = {"user_friends", "email", "publish_actions"};
	private RikiPoker m_game;
	/**
	 * Intent of the last login page the game started, kept so that a result can be sent back for
	 * it.
	 */
	private Intent m_ask;
	/**
	 * Controller of that page, read by signIn for the page's result.
	 */
	private ActivityController<LoginActivity> m_page;

	@Before
	public void setUp() throws Exception {
		AndroidHttps.install();
		// The SDK's Facebook domain points at GraphServer's local port, so each Graph call in
		// these tests goes there.
		Settings.setFacebookDomain("localhost:" + GraphServer.start());
		GraphServer.addUser("100", "Ann Lee", "female", "it_IT", "ann@example.com");
		GraphServer.addUser("200", "Bob Rossi", "male", "en_US", "bob@example.com");
		// The link is one way: Ann gets Bob as a friend, while the login test expects Bob to have
		// none.
		GraphServer.addFriend("100", "200");
	}

	/** Caches the token as an earlier login would have (none for null), starts the game and logs in. */
	private RkAccountCenter login(String token, String... permissions) {
		if (token != null) {
			Bundle cache = new Bundle();
			TokenCachingStrategy.putToken(cache, token);
			// The expiry is one hour ahead, so the cached token is still valid when the session
			// opens it.
			TokenCachingStrategy.putExpirationDate(cache, new Date(System.currentTimeMillis() + 3600000));
			TokenCachingStrategy.putLastRefreshDate(cache, new Date());
			TokenCachingStrategy.putSource(cache, AccessTokenSource.WEB_VIEW);
			TokenCachingStrategy.putPermissions(cache, asList(permissions));
			new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(cache);
		}
		m_game = Game.start().get();
		RkAccountCenter.getInstance().loginAccountByName("facebook.FacebookAccount");
		// Runs the main looper so the login has started before the caller checks anything.
		Game.idle();
		return RkAccountCenter.getInstance();
	}

	@Test
	public void cachedLoginGetsProfileAndFriendsThenPosts() throws Exception {
		// The server must know the token before the cached login uses it; an unknown token fails,
		// as the end of the login test shows.
		GraphServer.grant("token-ann", "100", ALL);
		RkAccountCenter center = login("token-ann", ALL);
		// Code 1 with an empty message marks a successful login.
		assertEquals("game: RkAccountCenter.onLoginFinished(1, )", Game.await("RkAccountCenter.onLoginFinished("));
		FacebookAccount ann = (FacebookAccount) center.getCurAccount();
		assertEquals(asList("100", "Ann Lee", "female", "it_IT", "ann@example.com",
				"https://graph.facebook.com/100/picture?type=large&return_ssl_resources=1"),
				asList(ann.getId(), ann.getName(), ann.getGender(), ann.getLocale(), ann.getEmail(), ann.getProfileImage()));
		Game.await("RkAccountCenter.onFriendsFinished(");
		assertEquals(1, ann.getFriendsSize());
		assertEquals("Bob Rossi", ann.getFriend(0).getName());
		// A friend's image ends in /200/picture, without the large type used for the player's own
		// image.
		assertTrue(ann.getFriend(0).getProfileImage().endsWith("/200/picture"));

		center.postStatus("Full house!");
		assertEquals("game: RkAccountCenter.onPostStatusFinished(true, 0, )", Game.await("RkAccountCenter.onPostStatusFinished("));
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "table.png");
		// A few PNG header bytes are enough, since the stored picture is compared byte for byte.
		Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 13, 10});
		center.postPhoto("My table", photo.getPath());
		assertEquals("game: RkAccountCenter.onPostPhotoFinished(true, 0, )", Game.await("RkAccountCenter.onPostPhotoFinished("));
		List<Map<String, Object>> posts = GraphServer.posts("100");
		assertEquals(asList("Full house!", "My table"), asList(posts.get(0).get("message"), posts.get(1).get("message")));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), (byte[]) posts.get(1).get("picture"));
	}

	@Test
	public void newPlayersLogInThroughBothPagesButNotAsAnotherUserAndUnknownTokenFails() {
		String[][] players = {{"100", "Ann Lee", "1"}, {"200", "Bob Rossi", "0"}};
		// Each player signs in twice: first granting nothing, then on a second page the game opens
		// asking for user_friends and email.
		for (String[] player : players) {
			login(null);
			openLoginPage();
			signIn("first-" + player[0], player[0]);
			assertTrue(openLoginPage().contains("scope=user_friends%2Cemail"));
			signIn("token-" + player[0], player[0], "user_friends", "email");
			assertEquals("game: RkAccountCenter.onLoginFinished(1, )", Game.await("RkAccountCenter.onLoginFinished("));
			Game.await("RkAccountCenter.onFriendsFinished(");
			FacebookAccount account = (FacebookAccount) RkAccountCenter.getInstance().getCurAccount();
			assertEquals(asList(player), asList(account.getId(), account.getName(), String.valueOf(account.getFriendsSize())));
			// Logging out makes the next pass begin from no session.
			RkAccountCenter.getInstance().logoutAccount();
			Game.idle();
		}

		login(null);
		openLoginPage();
		signIn("first-ann", "100");
		openLoginPage();
		// Bob grants on the second page after Ann signed in on the first; the login reports the
		// different user and the session closes.
		signIn("token-bob", "200", "user_friends", "email");
		assertEquals("game: RkAccountCenter.onLoginFinished(0, User logged in as different Facebook user.)", Game.await("RkAccountCenter.onLoginFinished("));
		assertTrue(Session.getActiveSession().isClosed());

		// token-unknown was never granted on the server, so opening the cached session fails with
		// the server's error.
		login("token-unknown", "user_friends", "email");
		assertEquals("game: RkAccountCenter.onLoginFinished(0, Invalid OAuth access token.)", Game.await("RkAccountCenter.onLoginFinished("));
	}

	@Test
	public void cancelledPagesOrADeclinedGrantFailOnceAndTheNextTryInTheSameRunWorks() throws Exception {
		RkAccountCenter center = login(null);
		openLoginPage();
		// Game.mark opens a new window for Game.lines, so the assertion sees only this step's
		// callbacks.
		Game.mark();
		shadowOf(m_game).receiveResult(m_ask, Activity.RESULT_CANCELED, null);
		Game.idle();
		assertEquals(asList("game: RkAccountCenter.onLoginFinished(0, User canceled operation.)"), Game.lines());
		Game.mark();
		center.loginAccountByName("facebook.FacebookAccount");
		Game.idle();
		openLoginPage();
		signIn("first-100", "100");
		openLoginPage();
		signIn("token-ann", "100", "user_friends", "email");
		assertEquals("game: RkAccountCenter.onLoginFinished(1, )", Game.await("RkAccountCenter.onLoginFinished("));
		Game.await("RkAccountCenter.onFriendsFinished(");

		Game.mark();
		center.postStatus("Full house!");
		Game.idle();
		// Posting without publish_actions opens a page asking for that permission alone.
		assertTrue(openLoginPage().contains("scope=publish_actions"));
		shadowOf(m_game).receiveResult(m_ask, Activity.RESULT_CANCELED, null);
		Game.idle();
		// A cancelled album pick is reported in the same window, through onPhotoFinished with an
		// empty path.
		RkPhotoView.getInstance().openPictureAlbum();
		Game.idle();
		shadowOf(m_game).receiveResult(shadowOf(m_game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Game.idle();
		assertEquals(asList("game: RkAccountCenter.onPostStatusFinished(false, 0, User canceled operation.)", "game: RkPhotoView.onPhotoFinished(false, )"), Game.lines());
		assertTrue(GraphServer.posts("100").isEmpty());
		Game.mark();
		center.postStatus("Full house!");
		Game.idle();
		openLoginPage();
		// Signing in without granting publish_actions fails the post with its own message rather
		// than as a cancel.
		signIn("token-ann-1", "100");
		assertEquals("game: RkAccountCenter.onPostStatusFinished(false, 0, publish_actions not granted)", Game.await("RkAccountCenter.onPostStatusFinished("));

		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "table.png");
		Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		center.postPhoto("My table", photo.getPath());
		Game.idle();
		openLoginPage();
		// This time publish_actions is granted, so the pending photo post goes through.
		signIn("token-ann-2", "100", "publish_actions");
		assertEquals("game: RkAccountCenter.onPostPhotoFinished(true, 0, )", Game.await("RkAccountCenter.onPostPhotoFinished("));
		assertEquals("My table", GraphServer.posts("100").get(0).get("message"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), (byte[]) GraphServer.posts("100").get(0).get("picture"));
	}

	@Test
	public void missingPhotoInviteAndLogout() {
		GraphServer.grant("token-ann", "100", ALL);
		RkAccountCenter center = login("token-ann", ALL);
		Game.await("RkAccountCenter.onFriendsFinished(");
		// A path with no file fails with code -1, and no post is made.
		center.postPhoto("My table", "/no/such/table.png");
		assertTrue(Game.await("RkAccountCenter.onPostPhotoFinished(").startsWith("game: RkAccountCenter.onPostPhotoFinished(false, -1, "));

		center.addFriendId("200");
		center.addFriendId("300");
		center.inviteFriends("Join my table");
		Game.idle();
		WebView dialog = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		Uri shown = Uri.parse(shadowOf(dialog).getLastLoadedUrl());
		assertTrue(shown.getPath().endsWith("/dialog/apprequests"));
		assertEquals("200,300", shown.getQueryParameter("to"));
		// Loading the success redirect into the dialog's WebView completes the invite.
		shadowOf(dialog).getWebViewClient().shouldOverrideUrlLoading(dialog, "fbconnect://success?request=7&to%5B0%5D=200&to%5B1%5D=300");
		assertEquals("game: RkAccountCenter.onInviteFriendsFinished(true, )", Game.await("RkAccountCenter.onInviteFriendsFinished("));

		center.logoutAccount();
		Game.idle();
		assertTrue(Session.getActiveSession().isClosed());
		// Logout also empties the token cache, so a later start cannot reopen the session.
		assertFalse(TokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(m_game).load()));
	}

	/** Opens the SDK's login page that the game asked for last; returns the address that it shows. */
	private String openLoginPage() {
		// The next activity started for result must be the login page the game asked for.
		m_ask = shadowOf(m_game).getNextStartedActivityForResult().intent;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		m_page = Robolectric.buildActivity(LoginActivity.class, m_ask);
		// The page gets the game as its calling package, as a real start for result would give it.
		shadowOf(m_page.get()).setCallingPackage(m_game.getPackageName());
		m_page.setup();
		// The page loads in a WebView inside its dialog, and the returned address carries the
		// requested scope.
		return shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
	}

	/** On the open page the player signs in as the user, who grants the permissions; the page's answer goes back to the game. */
	private void signIn(String token, String id, String... permissions) {
		// The token is granted on the server first, so the Graph checks after the redirect
		// succeed.
		GraphServer.grant(token, id, permissions);
		WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// A success redirect with the token in its fragment is what the page treats as a completed
		// sign-in.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=" + token + "&expires_in=3600");
		// The page finishes asynchronously, so its result code and intent are read only once it is
		// finishing.
		Game.waitFor(() -> m_page.get().isFinishing(), "the login page to finish");
		shadowOf(m_game).receiveResult(m_ask, shadowOf(m_page.get()).getResultCode(), shadowOf(m_page.get()).getResultIntent());
		Game.idle();
	}

	/**
	 * Depth-first search of the view tree for the first WebView; returns null when there is none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
