/*
 * Watches the sign-in page loads inside RkTwitterActivity. Each page start shows a centered
 * spinner if none is on screen, and a finished or failed load removes it. When a finished URL
 * starts with the session's callback URL, the client reads oauth_verifier and starts the
 * access-token task if the verifier is present. It then sets the OAuth flag to match and closes
 * the activity. setActivity must be called before the first load, because onPageStarted adds views
 * to that activity.
 */
package com.rk.account.twitter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.rk.account.twitter.RkTwitterAysnTask.RkTwitterAsynTaskType;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxDisplayParams;
import org.cocos2dx.lib.Cocos2dxDisplayUtil;

public class RkTwitterWebClient extends WebViewClient {
	protected RkTwitterActivity m_activity;
	protected LinearLayout m_progressLayout = null;
	protected ProgressBar m_progressBar = null;
	protected WebView m_webView = null;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Every link loads in this same WebView, so the callback URL still reaches onPageFinished.
		view.loadUrl(url);
		return true;
	}
	

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.d("RkTwitterWebClient", "RkTwitterWebClient " + url);

		if (m_progressLayout != null) {
			m_progressLayout.removeView(m_progressBar);
			m_progressBar = null;
			m_progressLayout = null;
		}

		// m_activity is set to null after the callback is handled, so a client handles the
		// callback at most once.
		if (m_activity != null
				&& url != null
				&& url.startsWith(RkTwitterSession.TwitterSessionCallback)) {

			Uri uri = Uri.parse(url);
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			// When there is no verifier, the flag stays false and the activity's onDestroy reports
			// a cancel.
			if (oauthVerifier == null) {
				m_activity.setIsOauthFinish(false);
			} else {
				RkTwitterSession session = RkTwitterSession.getInstance();
				session.setOauthVerifer(oauthVerifier);
			
				RkTwitterAysnTask task = new RkTwitterAysnTask(RkTwitterAsynTaskType.RkTwitterAccessToken);
				task.execute();
				// Setting the flag to true stops closing the activity from reporting a cancel. The
				// login result comes from the access-token task instead.
				m_activity.setIsOauthFinish(true);
			}
			m_activity.setResult(Activity.RESULT_OK, null);
			m_activity.finish();
			m_activity = null;
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		if (m_progressLayout != null) {
			m_progressLayout.removeView(m_progressBar);
			m_progressLayout = null;
			m_progressBar = null;
		}
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		// Only one spinner exists at a time, so a page start during a load does not add a second
		// one.
		if (m_progressBar == null) {
			Cocos2dxDisplayParams displayParams = Cocos2dxDisplayParams.getInstance(Cocos2dxActivity.getContext());
			LinearLayout.LayoutParams params;

			m_progressLayout = new LinearLayout(m_activity);
			m_activity.addContentView(m_progressLayout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
			
			m_progressBar = new ProgressBar(m_activity);
			m_progressLayout.addView(m_progressBar);
			// center the spinner on screen
			params = (LinearLayout.LayoutParams)m_progressBar.getLayoutParams();
			// The spinner is a 40-unit square, converted to pixels by dip2px using the display's
			// fontScale.
			params.width = Cocos2dxDisplayUtil.dip2px(40.0F, displayParams.fontScale);
			params.height = Cocos2dxDisplayUtil.dip2px(40.0F, displayParams.fontScale);
			// These margins center the spinner. For example, a 1080-pixel-wide screen and a
			// 120-pixel spinner give a left margin of 540 - 60 = 480.
			params.leftMargin = displayParams.screenWidth / 2 - params.width / 2;
			params.topMargin = displayParams.screenHeight / 2 - params.height / 2;
		} 
	}

	public void setActivity(RkTwitterActivity activity) {
		m_activity = activity;

	}

	public void setWebview(WebView webView) {
		m_webView = webView;
	}

}
