/*
 * Every method writes one Log.i line and ignores any Context, so, unlike the real agent, nothing
 * is ever sent to Flurry.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, a service that is not rebuilt here: each call that the
 * plug-in makes is logged with its arguments under the tag "FlurryAgent".
 */
public class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void init(Context context, String apiKey)
	{
		Log.i(TAG, "init(" + apiKey + ")");
	}

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "onStartSession(" + apiKey + ")");
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession()");
	}

	public static void onPageView()
	{
		Log.i(TAG, "onPageView()");
	}

	public static void onError(String errorId, String message, String errorClass)
	{
		Log.i(TAG, "onError(" + errorId + ", " + message + ", " + errorClass + ")");
	}

	public static void logEvent(String eventId)
	{
		Log.i(TAG, "logEvent(" + eventId + ")");
	}

	public static void logEvent(String eventId, boolean timed)
	{
		Log.i(TAG, "logEvent(" + eventId + ", " + timed + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		Log.i(TAG, "logEvent(" + eventId + ", " + parameters + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
	{
		Log.i(TAG, "logEvent(" + eventId + ", " + parameters + ", " + timed + ")");
	}

	public static void endTimedEvent(String eventId)
	{
		Log.i(TAG, "endTimedEvent(" + eventId + ")");
	}

	public static void endTimedEvent(String eventId, Map<String, String> parameters)
	{
		Log.i(TAG, "endTimedEvent(" + eventId + ", " + parameters + ")");
	}
}
