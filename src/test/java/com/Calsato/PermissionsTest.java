/*
 * Drives the Permissions plug-in through the launcher activity under Robolectric and checks,
 * through the messages logged for Unity, three things. A request's answer reaches the named
 * object's method as GRANTED or DENIED. Only one request may be pending at a time. The check
 * methods follow what the shadow application has granted.
 */
package com.Calsato;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.Core.CustomUnityPlayerActivity;
import com.Core.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
	/** The system's answer, as the framework hands it to the activity. */
	private static void answer(CustomUnityPlayerActivity activity, int requestCode, String permission, int result)
	{
		// An activity receives permission results as an activity result whose who-string is
		// "@android:requestPermissions:", with the names and results in these two extras.
		// Dispatching it this way runs the framework's own path into onRequestPermissionsResult
		// and from there into Permissions.
		Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
	}

	@Test
	public void requestedPermissionComesBackToUnityGrantedThenDenied()
	{
		CustomUnityPlayerActivity activity = UnityHost.start();

		Permissions.RequestPermission(0, "Game", "OnCamera");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
		// Index 0 asks for the camera, and the request code the activity was given is answered
		// back unchanged.
		answer(activity, request.requestCode, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

		Permissions.RequestPermission(0, "Game", "OnCamera");
		// A second request for the same permission, made after the first was answered, is accepted
		// and answered again.
		answer(activity, 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);

		assertEquals(Arrays.asList("Game.OnCamera(GRANTED)", "Game.OnCamera(DENIED)"), UnityHost.messages());
	}

	@Test
	public void requestWhileAnotherIsPendingIsDeniedAndCanBeAskedAgain()
	{
		CustomUnityPlayerActivity activity = UnityHost.start();
		Permissions.RequestPermission(0, "Game", "OnCamera");
		// Asked while the camera request is still unanswered, the microphone request is denied at
		// once, before the camera's answer arrives.
		Permissions.RequestPermission(1, "Game", "OnMicrophone");
		assertEquals(Arrays.asList("Game.OnMicrophone(DENIED)"), UnityHost.messages());
		answer(activity, 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

		Permissions.RequestPermission(1, "Game", "OnMicrophone");
		answer(activity, 1, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
		assertEquals(Arrays.asList("Game.OnMicrophone(DENIED)", "Game.OnCamera(GRANTED)", "Game.OnMicrophone(GRANTED)"), UnityHost.messages());
	}

	@Test
	public void requiredPermissionsAndChecksFollowWhatTheSystemGranted()
	{
		CustomUnityPlayerActivity activity = UnityHost.start();
		ShadowApplication app = shadowOf(activity.getApplication());
		app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Three of these four permissions are not enough, because READ_EXTERNAL_STORAGE is still
		// missing.
		assertFalse(Permissions.AreRequiredPermissionsGranted());
		app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		assertTrue(Permissions.AreRequiredPermissionsGranted());

		// Index 0, the camera, was granted above; index 1, the microphone, never was.
		assertTrue(Permissions.CheckPermission(0));
		assertFalse(Permissions.CheckPermission(1));
		assertFalse(Permissions.CheckPermission(8));

		// The rationale flag is set only for RECORD_AUDIO, so only index 1 reports that an
		// explanation should be shown.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		assertTrue(Permissions.ShouldShowAnExplination(1));
		assertFalse(Permissions.ShouldShowAnExplination(0));
	}
}
