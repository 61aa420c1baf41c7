/*
 * Adapts the shared RkTwitterSession singleton to the RkAccount interface. onAccountCreate
 * configures the session and registers a callback. The other methods forward to the session, which
 * does the work in background tasks and reports back through that callback. didCompleted then maps
 * each session action code onto the matching inherited finish method.
 */
package com.rk.account.twitter;

import android.os.Bundle;
import android.util.Log;

import com.rk.lib.account.RkAccount;

import twitter4j.User;

public class RkTwitterAccount extends RkAccount {

	@Override
	public void onAccountCreate(Bundle savedInstanceState) {
		RkTwitterSession session = RkTwitterSession.getInstance();
		// This has to run before any other method, because the session needs the activity and the
		// client that init builds.
		session.init("YOUR_TWITTER_CONSUMER_KEY",
					 "YOUR_TWITTER_CONSUMER_SECRET",
					 getCocos2dxActivity());
		session.setCallback(new RkTwitterSession.Callback() {
			@Override
			public void didCompleted(int action, boolean succeed, String message) {
				RkTwitterAccount.this.didCompleted(action, succeed, message);
			}
		});
	}
	
	@Override
	public void loginAccount() {
		RkTwitterSession session = RkTwitterSession.getInstance();
		session.login();
	}

	@Override
	public void logoutAccount() {
		RkTwitterSession session = RkTwitterSession.getInstance();
		session.logout();
	}

	@Override
	public void postStatus(String status) {
		RkTwitterSession session = RkTwitterSession.getInstance();
		session.updateStatus(status);
	}

	@Override
	public void postPhoto(String filePath, String status) {
		RkTwitterSession session = RkTwitterSession.getInstance();
		// The session takes the status first and the path second, which is the reverse of this
		// method's parameter order.
		session.updatePhoto(status, filePath);
	}
	
	protected void didCompleted(int action, boolean succeed, String message) {
		// A null message is turned into an empty string before it is forwarded.
		message = (message == null) ? "" : message;
		if (action == RkTwitterSession.TwitterLoginAction) {
			this.didLoginCompleted(succeed, message);
		} else if (action == RkTwitterSession.TwitterLoginCancelAction) {
			// A cancel always reports a failed login with an empty message and drops whatever
			// message the session passed.
			this.onLoginFinished(LoginFaile, "");
		} else if (action == RkTwitterSession.TwitterUpdateStatusAction) {
			// The code argument passed on is always 0 for both post results.
			this.onPostStatusFinished(succeed, 0, message);
		} else if (action == RkTwitterSession.TwitterUpdatePhotoAction) {
			this.onPostPhotoFinished(succeed, 0, message);
		}
	}
	
	protected void didLoginCompleted(boolean succeed, String message) {
		RkTwitterSession session = RkTwitterSession.getInstance();
		User user = session.getUser();
		// The account fields are set only when the session holds a user. onLoginFinished runs in
		// every case, and succeed decides the result it reports.
		if (user != null) {
			long id = user.getId();
			String name = user.getName();
			String profileImage = user.getBiggerProfileImageURL();
			// The numeric Twitter ID is stored as its decimal string.
			this.setId("" +id);
			this.setName(name);
			this.setProfileImage(profileImage);
			Log.d("TwitterAccount" ,"TwitterAccount "+ id+ " name " + name + " image " + profileImage);
		}
		this.onLoginFinished(succeed ? LoginScueess : LoginFaile, message);
	}
	@Override
	public void inviteFriends(String message) {
		
	}

}
