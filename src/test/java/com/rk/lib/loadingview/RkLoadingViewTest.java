/*
 * Checks that the loading spinner adds no view while hidden. Once shown, it appears in a new
 * overlay child of the content view, centred on the screen, and the game's surface stays disabled
 * until the spinner is hidden again.
 */
package com.rk.lib.loadingview;

import static org.junit.Assert.*;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout.LayoutParams;

import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RkLoadingViewTest {

	@Test
	public void spinnerShowsCentredOverTheGameAndBlocksItsTouchesUntilHidden() {
		RikiPoker game = Game.start().get();
		ViewGroup content = game.findViewById(android.R.id.content);
		int views = content.getChildCount();
		// Hiding before any show must add no view, so the child count stays at its starting value.
		RkLoadingView.getInstance().showLoading(false);
		Game.idle();
		assertEquals(views, content.getChildCount());

		RkLoadingView.getInstance().showLoading(true);
		Game.idle();
		// The overlay is the first child added after the starting ones, and the spinner is that
		// overlay's first child.
		View spinner = ((ViewGroup) content.getChildAt(views)).getChildAt(0);
		LayoutParams place = (LayoutParams) spinner.getLayoutParams();
		DisplayMetrics screen = game.getResources().getDisplayMetrics();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// Centred means the spare width is split evenly, so on a 480-pixel-wide screen an
		// 80-pixel-wide spinner gets a left margin of (480 - 80) / 2 = 200.
		assertEquals((screen.widthPixels - place.width) / 2, place.leftMargin);
		assertEquals((screen.heightPixels - place.height) / 2, place.topMargin);
		// A disabled surface is how the spinner keeps touches away from the game while it shows.
		assertFalse(game.getCocos2dxSurfaceView().isEnabled());

		RkLoadingView.getInstance().showLoading(false);
		Game.idle();
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		assertTrue(game.getCocos2dxSurfaceView().isEnabled());
	}
}
