/*
 * Shows or hides a centred progress spinner over the cocos2d-x activity and blocks game touches
 * while it shows. showLoading posts a VisibleRunnable to the UI thread. The first run builds a
 * full-screen layout holding a ProgressBar, and every later run only switches the bar's visibility
 * and the activity's touch flag. The views are kept on the instance from getInstance and are never
 * removed.
 */
package com.rk.lib.loadingview;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxDisplayParams;
import org.cocos2dx.lib.Cocos2dxDisplayUtil;

public class RkLoadingView
{
	private static RkLoadingView s_instance = null;

	public RkLoadingView()
	{

	}

	public static RkLoadingView getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new RkLoadingView();
		}
		return s_instance;
	}

	private LinearLayout m_layout = null;
	private ProgressBar m_progressBar = null;

	class VisibleRunnable implements Runnable
	{
		public boolean m_visible;

		public VisibleRunnable(boolean visble)
		{
			m_visible = visble;
		}

		@Override
		public void run()
		{
			Log.d("RkLoadingView", "VisibleRunnable" + m_visible);

			Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
			if (m_layout == null)
			{
				m_layout = new LinearLayout(activity);
				m_progressBar = new ProgressBar(activity);
				m_layout.addView(m_progressBar);

				Cocos2dxDisplayParams displayParams = Cocos2dxDisplayParams.getInstance(activity);
				activity.addContentView(m_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				// centre the spinner on the screen
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_progressBar.getLayoutParams();
				params.width = Cocos2dxDisplayUtil.dip2px(40, displayParams.fontScale);
				params.height = Cocos2dxDisplayUtil.dip2px(40, displayParams.fontScale);
				// If dip2px gives 100 px on a 1080 by 1920 screen, the margins are (1080 - 100) /
				// 2 = 490 and (1920 - 100) / 2 = 910.
				params.leftMargin = (displayParams.screenWidth - params.width) / 2;
				params.topMargin = (displayParams.screenHeight - params.height) / 2;

				Log.d("RkLoadingView", "width" + params.width + " height" + params.height + "left " + params.leftMargin + " top" + params.topMargin);
			}

			int visible = m_visible ? View.VISIBLE : View.INVISIBLE;
			m_progressBar.setVisibility(visible);
			// Game touches stay off exactly while the spinner is visible.
			activity.setTouchEnabled(!m_visible);
		}
	}

	public void showLoading(boolean visible)
	{
		// A hide request before any view exists is dropped, so hiding never builds the views.
		if (!visible && m_layout == null)
		{
			return;
		}
		Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		activity.runOnUiThread(new VisibleRunnable(visible));
	}

}
