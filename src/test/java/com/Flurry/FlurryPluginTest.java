/*
 * Checks that each FlurryPlugin entry point reaches the analytics agent stub, reading the calls
 * back from the log lines that the stub writes under the FlurryAgent tag. Parameter arrays hold
 * alternating keys and values and arrive as maps. The second test shows that a null or odd-length
 * array drops the map entirely, and that only the first ten pairs are passed on.
 */
package com.Flurry;

import com.Core.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FlurryPluginTest
{
	@Test
	public void eachCallReachesTheAnalyticsAgent()
	{
		UnityHost.start();
		FlurryPlugin.init("api-key");
		FlurryPlugin.flurryOnStartSession("api-key");
		FlurryPlugin.OnPageView();
		// The plug-in passes an empty string as the third onError argument, which shows as the
		// empty field after the last comma.
		FlurryPlugin.flurryLogError("E1", "crashed");
		FlurryPlugin.flurryLogEvent("Won", new String[]{"level", "3"});
		FlurryPlugin.flurryStartTimedEvent("Play", new String[]{"mode", "story"});
		FlurryPlugin.flurryEndTimedEvent("Play", new String[]{"mode", "story"});
		FlurryPlugin.flurryOnEndSession();
		assertEquals(Arrays.asList("init(api-key)", "onStartSession(api-key)", "onPageView()", "onError(E1, crashed, )",
				"logEvent(Won, {level=3})", "logEvent(Play, {mode=story}, true)", "endTimedEvent(Play, {mode=story})",
				"onEndSession()"), UnityHost.logs("FlurryAgent"));
	}

	@Test
	public void missingOrOddParametersAreDroppedAndAtMostTenPairsKept()
	{
		UnityHost.start();
		// A single key with no value makes an odd-length array, so the event is logged without any
		// map.
		FlurryPlugin.flurryLogEvent("Won", new String[]{"level"});
		FlurryPlugin.flurryStartTimedEvent("Play", new String[]{"mode"});
		FlurryPlugin.flurryEndTimedEvent("Race", null);
		FlurryPlugin.flurryEndTimedEvent("Race", new String[]{"a"});
		String[] eleven = new String[22];
		HashMap<String, String> firstTen = new HashMap<String, String>();
		// Eleven pairs fill the 22-entry array while firstTen gets pairs 0 to 9; the check
		// compares printed forms, so it also relies on the plug-in's map printing its entries in
		// the same order as this HashMap.
		for (int i = 0; i < 11; i++)
		{
			eleven[i * 2] = "key" + i;
			eleven[i * 2 + 1] = "value" + i;
			if (i < 10)
			{
				firstTen.put("key" + i, "value" + i);
			}
		}
		FlurryPlugin.flurryLogEvent("Many", eleven);
		assertEquals(Arrays.asList("logEvent(Won)", "logEvent(Play, true)", "endTimedEvent(Race)",
				"endTimedEvent(Race)", "logEvent(Many, " + firstTen + ")"), UnityHost.logs("FlurryAgent"));
	}
}
