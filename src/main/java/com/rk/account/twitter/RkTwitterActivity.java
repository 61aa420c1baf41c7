/*
 * Shows the Twitter authorization page in a full-screen WebView on a white layout. The page URL
 * comes from the session's request token. RkTwitterWebClient watches each page load, catches the
 * callback URL and finishes this activity. m_isOauthFinish is set by the web client and decides
 * whether destroying the activity reports a cancelled login.
 */
package com.rk.account.twitter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import twitter4j.auth.RequestToken;

public class RkTwitterActivity extends Activity {
	protected LinearLayout m_webLayout;
	protected WebView m_webView;
	protected RkTwitterWebClient m_webViewClient;
	protected boolean m_isOauthFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RkTwitterSession session = RkTwitterSession.getInstance();
		// The request-token task that opens this activity has normally cached the token already.
		// If none is cached, getRequestToken tries to fetch one.
		RequestToken requestToken = session.getRequestToken();
		
		if (m_webLayout == null) {
			m_webLayout = new LinearLayout(this);
			this.addContentView(m_webLayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			m_webLayout.setBackgroundColor(Color.WHITE);
		}
		if (m_webView == null) {
			m_webView = new WebView(this);
			m_webLayout.addView(m_webView);
			m_webView.setBackgroundColor(Color.TRANSPARENT);
			m_webViewClient = new RkTwitterWebClient();
			// The client needs this activity so it can show its spinner, set the OAuth flag and
			// finish the activity.
			m_webViewClient.setActivity(this);
			m_webViewClient.setWebview(m_webView);
			m_webView.setWebViewClient(m_webViewClient);
			m_webView.loadUrl(requestToken.getAuthenticationURL());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unless the web client has marked OAuth as finished, closing the screen reports a cancel.
		// This covers the back button and a callback that arrives without a verifier.
		if (m_isOauthFinish == false) {
			RkTwitterSession session = RkTwitterSession.getInstance();
			session.didLoginCancel();
		}
	}

	public void setIsOauthFinish(boolean isOauthFinish) {
		m_isOauthFinish = isOauthFinish;
	}
}
