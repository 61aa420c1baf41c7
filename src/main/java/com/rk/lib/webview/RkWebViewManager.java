/*
 * Owns one web view laid over the cocos2d-x activity. init must run first, since newWebView,
 * setRect, loadUrl and removeWebView all post their work through m_activity to the UI thread,
 * where it runs in call order. newWebView builds the full-screen layout, the WebView and its
 * RkWebViewClient, and setRect places the view by margins. loadUrl navigates, and removeWebView
 * tears all three down so the next newWebView starts afresh.
 */
package com.rk.lib.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RkWebViewManager
{

	protected static RkWebViewManager s_insatnce = null;

	public static RkWebViewManager getInstance()
	{
		if (s_insatnce == null)
		{
			s_insatnce = new RkWebViewManager();
		}
		return s_insatnce;
	}

	public Activity m_activity = null;
	public WebView m_webView = null;
	public LinearLayout m_webLayout = null;
	public RkWebViewClient m_webViewClient = null;
	public boolean m_showIndicator = true;
	/**
	 * Read only inside newWebView, so clearCache must be called before it to take effect.
	 */
	public boolean m_clearCache = false;

	public void init()
	{
		m_activity = Cocos2dxActivity.getActivity();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void newWebView()
	{
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_webLayout == null)
				{
					m_webLayout = new LinearLayout(m_activity);
					m_activity.addContentView(m_webLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					m_webLayout.setEnabled(false);
				}

				if (m_webView == null)
				{
					m_webView = new WebView(m_activity);
					m_webLayout.addView(m_webView);
					m_webView.setBackgroundColor(Color.TRANSPARENT);
					m_webViewClient = new RkWebViewClient(m_webView);
					m_webView.setWebViewClient(m_webViewClient);
				}

				// Cache mode is only ever switched off here; a later clearCache(false) does not
				// restore it on a reused view.
				if (m_clearCache)
				{
					m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				}
				m_webView.getSettings().setAppCacheEnabled(false);
				m_webView.getSettings().setJavaScriptEnabled(true);
			}
		});
	}

	public void setRect(final int x, final int y, final int width, final int height)
	{
		Log.d("RkWebWidget", "RkWebWidget setRect x " + x + "y " + y + " width " + width + " height " + height);
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_webView != null)
				{
					// Because newWebView posts to the same queue, a setRect after it finds the
					// view, while one queued before it is dropped. For example (100, 50, 600, 400)
					// puts the view's top-left corner at 100,50 inside the layout.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
					params.leftMargin = x;
					params.topMargin = y;
					params.width = width;
					params.height = height;
					m_webView.setLayoutParams(params);
				}
			}
		});
	}

	public void loadUrl(final String strUrl)
	{
		Log.d("RkWebWidget", "RkWebWidget loadUrl " + strUrl);
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Requires newWebView to have been queued earlier, as m_webView is not checked.
				m_webView.loadUrl(strUrl);
			}
		});
	}

	public void removeWebView()
	{
		Log.d("RkWebWidget", "RkWebWidget removeWebView");
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_webLayout != null || m_webView != null)
				{
					// The spinner sits in its own content view, so it is removed before the web
					// layout.
					m_webViewClient.removeProgress();
					m_webLayout.removeView(m_webView);
					((ViewGroup) m_webLayout.getParent()).removeView(m_webLayout);
					m_webView.destroy();
					m_webView = null;
					m_webLayout = null;
					m_webViewClient = null;
					((Cocos2dxActivity) m_activity).getCocos2dxSurfaceView().requestFocus();
				}
			}
		});
	}

	/**
	 * Read by the client at each page start.
	 */
	public void showIndicator(boolean show)
	{
		m_showIndicator = show;
	}

	public void clearCache(boolean clear)
	{
		m_clearCache = clear;
	}

}
