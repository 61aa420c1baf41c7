package com.rk.lib.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxDisplayParams;
import org.cocos2dx.lib.Cocos2dxDisplayUtil;

public class RkWebViewClient extends WebViewClient
{
    protected ProgressBar m_progressBar = null;
    protected Activity m_activity = null;
    protected LinearLayout m_progressLayout = null;
    protected WebView m_webView = null;

    RkWebViewClient(WebView webView)
    {
        m_webView = webView;
        m_activity = Cocos2dxActivity.getActivity();
    }

    // every URL is loaded inside the web view itself
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        Log.d("RkWebWidget", "RkWebWidget onPageStarted" + url);
        // Only one spinner exists at a time. A new page start while it is showing adds none, and
        // none is shown after RkWebViewManager.showIndicator(false).
        if(m_progressBar == null && RkWebViewManager.getInstance().m_showIndicator)
        {
            Cocos2dxDisplayParams displayParams = Cocos2dxDisplayParams.getInstance(Cocos2dxActivity.getContext());

            // Reads the margins and size set by RkWebViewManager.setRect. Width or height there
            // may be -1 (match parent), which shifts the centring.
            LinearLayout.LayoutParams layoutParma = (LinearLayout.LayoutParams)m_webView.getLayoutParams();

            m_progressLayout = new LinearLayout(m_activity);
            m_activity.addContentView(m_progressLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            m_progressBar = new ProgressBar(m_activity);
            m_progressLayout.addView(m_progressBar);

            // centre the spinner over the web view
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_progressBar.getLayoutParams();
            params.width = Cocos2dxDisplayUtil.dip2px(40, displayParams.fontScale);
            params.height = Cocos2dxDisplayUtil.dip2px(40, displayParams.fontScale);
            // Example: a view at left 100 with width 600 and a 100 px spinner gives 100 + 300 - 50
            // = 350.
            params.leftMargin = layoutParma.leftMargin + layoutParma.width/2 - params.width/2;
            params.topMargin = layoutParma.topMargin + layoutParma.height/2 - params.height/2;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        Log.d("RkWebWidget", "RkWebWidget onPageFinished " + url);

        // The spinner's full-screen layout is removed and both fields are cleared, so the next
        // page start builds a fresh one.
        if(m_progressLayout != null)
        {
            m_progressLayout.removeView(m_progressBar);
            ((ViewGroup) m_progressLayout.getParent()).removeView(m_progressLayout);
            m_progressBar = null;
            m_progressLayout = null;
        }
    }

    /**
     * On received error is called for most errors, such as when the page is not found
     * or failed to load.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
		Log.d("RkWebWidget", "RkWebWidget onReceivedError ");
        if(m_progressLayout != null)
        {
            m_progressLayout.removeView(m_progressBar);
            ((ViewGroup) m_progressLayout.getParent()).removeView(m_progressLayout);
            m_progressLayout = null;
            m_progressBar = null;
        }
    }

    /**
     * Called before the web view is destroyed so no spinner is left over the game.
     */
    public void removeProgress()
    {
        if(m_progressLayout != null)
        {
            m_progressLayout.removeView(m_progressBar);
            ((ViewGroup) m_progressLayout.getParent()).removeView(m_progressLayout);
            m_progressBar = null;
            m_progressLayout = null;
        }
    }
}
