/*
 * A singleton that holds the Twitter OAuth state and the twitter4j client shared by the account,
 * the activity, the web client and the tasks. A login without stored credentials fetches a request
 * token, and the sign-in page then yields a verifier. getUserSync exchanges the token and verifier
 * for an access token and saves it in the default shared preferences; a later login reads those
 * credentials back instead. The blocking methods run inside RkTwitterAysnTask and store any
 * failure in m_errorMessage. The did methods report to the callback, count the call as a success
 * when no non-empty message is set, and then clear the message.
 */
package com.rk.account.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.rk.account.twitter.RkTwitterAysnTask.RkTwitterAsynTaskType;

import java.io.File;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class RkTwitterSession {
	/**
	 * These are the action codes for Callback.didCompleted.
	 */
	public static final int TwitterLoginCancelAction = 0;
	public static final int TwitterLoginAction = 1;
	public static final int TwitterUpdateStatusAction = 2;
	public static final int TwitterUpdatePhotoAction = 3;
	
	public interface Callback {
		public void didCompleted(int action, boolean succeed, String message);
	}

	public static final String PreferenceTwitterOauthToken = "TwitterOauthToken";
	public static final String PreferenceTwitterOauthTokenSecret = "TwitterOauthTokenSecret";
	public static final String PreferenceTwitterIsLoggedIn = "TwitterIsLoggedIn";
	/**
	 * This is passed as the callback URL when the request token is fetched. The web client treats
	 * any page whose URL starts with it as the end of authorization.
	 */
	public static final String TwitterSessionCallback = "oauth://com.rk.lib.twitter";

	protected static RkTwitterSession s_instance = null;

	protected Activity m_activity;
	protected RequestToken m_requestToken;
	protected AccessToken m_accessToken;
	protected User m_user;
	/**
	 * The web client sets this from the oauth_verifier query parameter before it starts the
	 * access-token task.
	 */
	protected String m_oauthVerifer;
	protected String m_consumerKey = "";
	protected String m_consumerSecret = "";
	protected Callback m_callback;
	/**
	 * Holds the last error. A null or empty value means the last operation succeeded.
	 */
	protected String m_errorMessage;
	
	protected Twitter m_twitter;
	private TwitterFactory m_twitterFactory;
	
	public static RkTwitterSession getInstance() {
		if (s_instance == null) {
			s_instance = new RkTwitterSession();
		}
		return s_instance;
	}
	
	private RkTwitterSession() {
	
	}
	
	/**
	 * A null key or secret keeps the earlier value, which starts as an empty string. Each call
	 * builds a new factory and a client that keeps the access token already obtained, if any.
	 */
	public void init(String consumerKey, String consumerSecret, Activity activity) {
		if (consumerKey != null) {
			m_consumerKey = consumerKey;
		}
		if (consumerSecret != null) {
			m_consumerSecret = consumerSecret;
		}
		m_activity = activity;
		ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(m_consumerKey);
        builder.setOAuthConsumerSecret(m_consumerSecret);
        Configuration configuration = builder.build();
        m_twitterFactory = new TwitterFactory(configuration);
        m_twitter = (m_accessToken == null) ? m_twitterFactory.getInstance() : m_twitterFactory.getInstance(m_accessToken);
        
	}
	
	public void login() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity.getApplicationContext());
		// The stored flag picks the path. When it is false, a request token is fetched and the web
		// sign-in opens. When it is true, the access-token task rebuilds the token from
		// preferences.
		boolean isLoggedIn = pref.getBoolean(PreferenceTwitterIsLoggedIn, false);
		if (isLoggedIn == false) {
			RkTwitterAysnTask task = new RkTwitterAysnTask(RkTwitterAsynTaskType.RkTwitterRequestToken);
			task.execute();
		} else {
			RkTwitterAysnTask task = new RkTwitterAysnTask(RkTwitterAsynTaskType.RkTwitterAccessToken);
			task.execute();
		}
	}
	
	public void logout() {
		this.clean();
	}
	
	public void updateStatus(String status) {
		RkTwitterAysnTask task = new RkTwitterAysnTask(RkTwitterAsynTaskType.RkTwitterUpdateStatus);
		task.setStatus(status);
		task.execute();
	}
	
	public Status updateStatusSync(String text) {
		// Returns null on failure and leaves the reason in m_errorMessage.
		Status status = null;
		try {
			status = m_twitter.updateStatus(text);
		} catch (TwitterException e) {
			m_errorMessage = e.getMessage();
		}
		return status;
	}

	public void updatePhoto(String status, String filePath) {
		RkTwitterAysnTask task = new RkTwitterAysnTask(RkTwitterAsynTaskType.RkTwitterUpdatePhotoStauts);
		task.setStatus(status);
		task.setPhotoPath(filePath);
		task.execute();
	}
	
	public void updatePhotoSync(String status, String filePath) {
		try {
			StatusUpdate update = new StatusUpdate(status);
			// The file path is wrapped in a File and attached to the status as media.
			update.setMedia(new File(filePath));
			m_twitter.updateStatus(update);
		} catch (TwitterException e) {
			m_errorMessage = e.getMessage();
		}
	}
	
	public Activity getActivity() {
		return m_activity;
	}
	
	public RequestToken getRequestToken() {
		// The token is fetched only once, until clean() clears it, so repeated logins reuse the
		// same token.
		if (m_requestToken == null) {
			try {
				m_requestToken = m_twitter.getOAuthRequestToken(RkTwitterSession.TwitterSessionCallback);
			} catch (TwitterException e) {
				m_errorMessage = e.getMessage();
			}
		}
		return m_requestToken;
	}
	
	@SuppressLint("CommitPrefEdits")
	public User getUserSync() {
		// A cached user is returned without any network call, until clean() clears it.
		if (m_user == null) {
			try {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity.getApplicationContext());
				boolean isLoggedIn = pref.getBoolean(PreferenceTwitterIsLoggedIn, false);
				if (isLoggedIn == false) {
					// Exchanges the request token and the verifier for an access token. It then
					// saves the token, the secret and the logged-in flag, so the next login takes
					// the stored-credentials branch.
					m_accessToken = m_twitter.getOAuthAccessToken(m_requestToken, m_oauthVerifer);
					if (m_accessToken != null) {
						Editor e = pref.edit();
						e.putString(PreferenceTwitterOauthToken, m_accessToken.getToken());
						e.putString(PreferenceTwitterOauthTokenSecret, m_accessToken.getTokenSecret());
						e.putBoolean(PreferenceTwitterIsLoggedIn, true);
						e.commit();
					
					} 
				} else {
					String oauthToken = pref.getString(PreferenceTwitterOauthToken, "");
	                String oauthTokenSecret = pref.getString(PreferenceTwitterOauthTokenSecret, "");
	                // Rebuilds the client from the stored credentials, because init only builds a
	                // client with a token when m_accessToken is already set.
	                m_accessToken = new AccessToken(oauthToken, oauthTokenSecret);
	                m_twitter = m_twitterFactory.getInstance(m_accessToken);
				}
				
				// The profile is looked up by the user ID held in the access token.
				long userId = m_accessToken.getUserId();
				m_user = m_twitter.showUser(userId);
			} catch (TwitterException e) {
				m_errorMessage = e.getMessage();
				// Only this exact error text wipes the stored credentials and the in-memory state,
				// which forces a fresh web sign-in next time. Any other error leaves them in
				// place.
				if (m_errorMessage.equals("No authentication challenges found")) {
					this.clean();
				}
			}
		}
		return m_user;
	}
	
	public User getUser() {
		return m_user;
	}

	public void setOauthVerifer(String oauthVerifer) {
		m_oauthVerifer = oauthVerifer;
	}
	
	public void setCallback(Callback callback) {
		m_callback = callback;
	}
	
	public void didLoginFinished() {
		if (m_callback != null) {
			// For example, a null message gives succeed true, while "timeout" gives false.
			boolean errorFlag = (m_errorMessage != null && m_errorMessage.isEmpty() == false);
			m_callback.didCompleted(TwitterLoginAction, !errorFlag, m_errorMessage);
		}
		m_errorMessage = null;
	}
	
	public void didLoginCancel() {
		if (m_callback != null) {
			// A cancel always reports false, whatever the message says.
			m_callback.didCompleted(TwitterLoginCancelAction, false, m_errorMessage);
		}
		m_errorMessage = null;
	}
	
	public void didUpdateStatusFinish() {
		if (m_callback != null) {
			boolean errorFlag = (m_errorMessage != null && m_errorMessage.isEmpty() == false);
			m_callback.didCompleted(TwitterUpdateStatusAction, !errorFlag, m_errorMessage);
		}
		m_errorMessage = null;
	}
	
	public void didUpdatePhotoFinish() {
		if (m_callback != null) {
			boolean errorFlag = (m_errorMessage != null && m_errorMessage.isEmpty() == false);
			m_callback.didCompleted(TwitterUpdatePhotoAction, !errorFlag, m_errorMessage);
		}
		m_errorMessage = null;
	}
	
	/**
	 * Resets the preferences and the in-memory state but keeps the consumer key and secret, since
	 * the new client comes from the same factory. init must have run first, because this method
	 * uses m_activity and m_twitterFactory.
	 */
	protected void clean() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity.getApplicationContext());
		Editor e = pref.edit();
		e.putString(PreferenceTwitterOauthToken, "");
		e.putString(PreferenceTwitterOauthTokenSecret, "");
		e.putBoolean(PreferenceTwitterIsLoggedIn, false);
		e.commit();
		
		m_requestToken = null;
		m_accessToken = null;
		m_user = null;
		m_twitter = m_twitterFactory.getInstance();
	}
}
