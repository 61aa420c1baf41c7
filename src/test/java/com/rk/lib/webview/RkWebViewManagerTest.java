/*
 * Checks the web view's life cycle. It is placed at the given rectangle inside a layout added to
 * the content view, and it loads the URL without the cache. While a page loads, a spinner is
 * centred on the rectangle, unless the indicator has been turned off. On removal, the view is
 * detached and destroyed, and focus goes back to the game surface. The client's page callbacks are
 * called directly, playing the web engine's part.
 */
package com.rk.lib.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout.LayoutParams;

import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RkWebViewManagerTest {

	@Test
	public void pageShowsInPlaceWithASpinnerWhileLoadingUnlessTurnedOffAndIsRemoved() {
		RikiPoker game = Game.start().get();
		RkWebViewManager manager = RkWebViewManager.getInstance();
		manager.clearCache(true);
		manager.newWebView();
		// setRect takes left, top, width and height, which become the view's margins and size, as
		// the assertion below spells out.
		manager.setRect(100, 50, 600, 400);
		manager.loadUrl("http://localhost/news");
		Game.idle();
		WebView view = manager.m_webView;
		LayoutParams place = (LayoutParams) view.getLayoutParams();
		// The view's parent is a wrapping layout, and that layout's parent is the activity's
		// content view.
		assertEquals(game.findViewById(android.R.id.content), view.getParent().getParent());
		assertEquals("100 50 600 400", place.leftMargin + " " + place.topMargin + " " + place.width + " " + place.height);
		assertEquals("http://localhost/news", shadowOf(view).getLastLoadedUrl());
		assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());

		// the web engine's part: the page starts loading, then finishes
		RkWebViewClient client = (RkWebViewClient) shadowOf(view).getWebViewClient();
		client.onPageStarted(view, "http://localhost/news", null);
		LayoutParams spinner = (LayoutParams) client.m_progressBar.getLayoutParams();
		assertEquals(game.findViewById(android.R.id.content), client.m_progressBar.getParent().getParent());
		// The centre of the rectangle is at 100 + 600 / 2 = 400 and 50 + 400 / 2 = 250.
		// Subtracting half the spinner's size from each puts the spinner's own centre there.
		assertEquals(400 - spinner.width / 2, spinner.leftMargin);
		assertEquals(250 - spinner.height / 2, spinner.topMargin);
		View spinnerLayout = (View) client.m_progressBar.getParent();
		client.onPageFinished(view, "http://localhost/news");
		// Finishing the page drops the client's bar and detaches the layout that held it.
		assertNull(client.m_progressBar);
		assertNull(spinnerLayout.getParent());
		manager.showIndicator(false);
		// With the indicator off, a new page start creates no spinner.
		client.onPageStarted(view, "http://localhost/rules", null);
		assertNull(client.m_progressBar);

		manager.removeWebView();
		Game.idle();
		assertNull(view.getParent());
		// Removal must both destroy the view and hand focus back to the game's surface.
		assertTrue(shadowOf(view).wasDestroyCalled() && game.getCocos2dxSurfaceView().isFocused());
	}
}
