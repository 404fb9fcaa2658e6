package com.Core;

import android.Manifest;
import android.content.pm.PackageManager;

import com.Calsato.Permissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host: starts the launcher activity as Unity's launcher would, asks for the camera as a
 * Unity script would, answers as the system would, and prints what came back to Unity.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run()
	{
		CustomUnityPlayerActivity activity = UnityHost.start();
		// Index 0 asks for the camera, so the request code is 0.
		Permissions.RequestPermission(0, "PermissionsManager", "OnPermissionResult");
		System.out.println("Asked the system for " + Manifest.permission.CAMERA);
		// Answers by calling the activity directly, as the framework does once the user has
		// chosen.
		activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		for (String message : UnityHost.messages())
		{
			System.out.println("Unity received " + message);
		}
	}
}
