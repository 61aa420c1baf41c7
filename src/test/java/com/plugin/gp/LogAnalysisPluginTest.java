/*
 * Checks that each LogAnalysisPlugin call is forwarded to FlurryAgent, whose static fields record
 * the events, page views and user details it received.
 */
package com.plugin.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.flurry.android.FlurryAgent;
import com.teldevia.RikiPoker_GP_IT.Game;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogAnalysisPluginTest {

	@Test
	public void everyCallReachesTheAnalytics() {
		Game.start();
		// Events are cleared and page views are counted from the value before the calls, so only
		// this test's calls are measured.
		FlurryAgent.events.clear();
		int pageViews = FlurryAgent.pageViews;
		Map<String, String> table = Collections.singletonMap("table", "7");
		LogAnalysisPlugin.postEvent("login");
		LogAnalysisPlugin.postTimedEvent("hand", true);
		LogAnalysisPlugin.postEvent("buy", table);
		LogAnalysisPlugin.postEvent("win", table, false);
		LogAnalysisPlugin.postEvent("lose", "{\"table\":\"7\"}");
		LogAnalysisPlugin.onError("E1", "lost", null);
		LogAnalysisPlugin.onPageView();
		LogAnalysisPlugin.setUserId("u9");
		LogAnalysisPlugin.setAge(30);
		LogAnalysisPlugin.setGender((byte) 1);
		LogAnalysisPlugin.setLocation(45.5f, 9.25f);
		LogAnalysisPlugin.setLogEvents(false);

		// Per the expected list, the map forms add the map and any timed flag, the JSON string
		// form of "lose" records only the name, and the page view and user calls add no event.
		assertEquals(Arrays.asList("login", "hand timed=true", "buy {table=7}", "win {table=7} timed=false", "lose",
				"error E1 lost null"), FlurryAgent.events);
		assertEquals(pageViews + 1, FlurryAgent.pageViews);
		assertEquals("u9 30 1 45.5 9.25", FlurryAgent.userId + " " + FlurryAgent.age + " " + FlurryAgent.gender + " "
				+ FlurryAgent.latitude + " " + FlurryAgent.longitude);
		assertFalse(FlurryAgent.logEvents);
	}
}
