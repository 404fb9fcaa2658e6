package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's engine, which hosts these plug-ins on a device. It holds the running
 * activity, and logs each message that the plug-ins send to a game object as one line under the
 * tag "UnityPlayer".
 */
public class UnityPlayer
{
	public static final String TAG = "UnityPlayer";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
