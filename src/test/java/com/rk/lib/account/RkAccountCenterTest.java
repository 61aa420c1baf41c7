/*
 * Checks that RkAccountCenter, with no account logged in, answers each request with a failure
 * callback and that logout reports nothing.
 */
package com.rk.lib.account;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.teldevia.RikiPoker_GP_IT.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RkAccountCenterTest {

	@Test
	public void withoutAnAccountRequestsFailAndLogoutDoesNothing() {
		Game.start();
		RkAccountCenter center = RkAccountCenter.getInstance();
		Game.mark();
		// The unknown name fails with 'instance not found', so the requests that follow find no
		// current account and fail with 'no account'; logout adds no line, which leaves four lines
		// in this order.
		center.loginAccountByName("nosuch.Account");
		center.postStatus("Full house");
		center.postPhoto("My table", "/no/such/table.png");
		center.inviteFriends("Join my table");
		center.logoutAccount();
		Game.idle();
		assertEquals(asList("game: RkAccountCenter.onLoginFinished(0, instance not found)",
				"game: RkAccountCenter.onPostStatusFinished(false, 0, no account)",
				"game: RkAccountCenter.onPostPhotoFinished(false, 0, no account)",
				"game: RkAccountCenter.onInviteFriendsFinished(false, no account)"), Game.lines());
	}
}
