package com.Core;

import android.view.KeyEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Unity's part in the tests: starts the launcher activity, and reads back the messages that
 * the plug-ins sent to Unity.
 */
public class UnityHost
{
	public static CustomUnityPlayerActivity start()
	{
		// Runs the launcher through create, start and resume, so plug-ins that need the current
		// activity find it.
		return Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
	}

	public static List<String> messages()
	{
		// Each message to Unity is logged under Unity's tag as "Object.Method(argument)".
		return logs(UnityPlayer.TAG);
	}

	/** The lines logged under one tag, such as a stand-in's. */
	public static List<String> logs(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			// Only the message text is kept; logs from earlier tests are not included.
			lines.add(item.msg);
		}
		return lines;
	}

	/**
	 * Hands a back key press to the view's key listener, as the window would. A WebView under
	 * Robolectric passes keys to no listener of its own.
	 */
	public static boolean pressBack(View view)
	{
		// Reads the listener from the view's private listener fields; this fails if none was set.
		View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
		return listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
