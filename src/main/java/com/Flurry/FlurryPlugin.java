/*
 * Exposes Flurry analytics calls to Unity as static methods, using the current Unity activity's
 * application context for init and sessions. Event parameters arrive as one flat array of
 * alternating keys and values, which CreateParamHashMap turns into a map. A null array logs the
 * event without parameters. An array of odd length logs an error and falls back to the event
 * without parameters.
 */
package com.Flurry;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class FlurryPlugin
{
	//====================================================
	// Instance variables
	//====================================================
	private static String TAG = "FlurryPugin";
	/**
	 * Maximum number of key/value pairs passed to Flurry per event; any extra pairs are dropped.
	 */
	private static int MAX_EVENT_PARAMS = 10;

	//====================================================
	// Helper Methods
	//====================================================
	private static HashMap<String, String> CreateParamHashMap(String[] allParams)
	{
		HashMap<String, String> result = new HashMap<String,String>();
		// For example, 24 entries make 12 pairs, of which only the first 10 are kept. If a key
		// repeats, its later value replaces the earlier one.
		int parameterPairs = (allParams.length / 2);
		for (int i = 0; i < parameterPairs && i < MAX_EVENT_PARAMS; i++)
		{
			result.put(allParams[i*2], allParams[i*2+1]);
		}
		return result;
	}
			
	//====================================================
	// Interface Methods
	//====================================================
	public static void OnPageView()
	{
		FlurryAgent.onPageView();
	}
	
	public static void flurryEndTimedEvent(String key, String[] allParams)
	{
		if (allParams == null)
		{
			FlurryAgent.endTimedEvent(key);
			return;
		}
		
		if (allParams.length % 2 != 0)
		{
			Log.e(TAG, "Improper number of parameters!");
			FlurryAgent.endTimedEvent(key);
			return;
		}
		
		HashMap<String, String> params = CreateParamHashMap(allParams);
		FlurryAgent.endTimedEvent(key, params);
	}
	
	public static void flurryLogError(String key, String error)
	{
		FlurryAgent.onError(key, error, "");
	}
	
	public static void flurryLogEvent(String key, String[] allParams)
	{
		if (allParams == null)
		{
			FlurryAgent.logEvent(key);
			return;
		}

		if (allParams.length % 2 != 0)
		{
			Log.e(TAG, "Improper number of parameters!");
			FlurryAgent.logEvent(key);
			return;
		}

		HashMap<String, String> params = CreateParamHashMap(allParams);
		FlurryAgent.logEvent(key, params);
	}
	
	public static void flurryOnEndSession()
	{
		FlurryAgent.onEndSession(UnityPlayer.currentActivity.getApplicationContext());
	}
	
	public static void flurryOnStartSession(String key)
	{
		try
		{
			// Any exception is logged and not rethrown, so the Unity caller carries on.
			FlurryAgent.onStartSession(UnityPlayer.currentActivity.getApplicationContext(), key);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}

	public static void flurryStartTimedEvent(String key, String[] allParams)
	{
		if (allParams == null)
		{
			// Passing true starts a timed event, which flurryEndTimedEvent later ends under the
			// same key.
			FlurryAgent.logEvent(key, true);
			return;
		}

		if (allParams.length % 2 != 0)
		{
			Log.e(TAG, "Improper number of parameters!");
			FlurryAgent.logEvent(key, true);
			return;
		}

		HashMap<String, String> params = CreateParamHashMap(allParams);
		FlurryAgent.logEvent(key, params, true);
	}
	
	public static void init(String apiKey)
	{
		try
		{
			// As with session start, a failure is only logged.
			FlurryAgent.init(UnityPlayer.currentActivity.getApplicationContext(), apiKey);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}
}
