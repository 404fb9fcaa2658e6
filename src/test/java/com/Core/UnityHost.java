package com.Core;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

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
		return Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
	}

	public static List<String> messages()
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
		{
			lines.add(item.msg);
		}
		return lines;
	}
}
