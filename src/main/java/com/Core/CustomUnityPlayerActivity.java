package com.Core;

import android.content.Intent;

import com.Calsato.Permissions;
import com.DalveLix.BudgeUnityInterface;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity. It keeps HasFocus in step with the window, and hands permission
 * answers and opened URLs on to the plug-ins.
 */
public class CustomUnityPlayerActivity extends UnityPlayerActivity
{
	/**
	 * Written only by onWindowFocusChanged, so it reads true only while the launcher window has
	 * focus; it starts false until the first focus change.
	 */
	public static boolean HasFocus = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Unity's own handling runs first, then the flag is updated.
		super.onWindowFocusChanged(hasFocus);
		HasFocus = hasFocus;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Called after Unity's handler so the plug-in sees every answer the activity receives.
		Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Every intent delivered to the running activity is forwarded, including ones with no
		// data.
		BudgeUnityInterface.OpenURL(intent);
	}
}
