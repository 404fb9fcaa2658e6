package com.Calsato;

import android.Manifest;
import android.content.pm.PackageManager;

import com.Core.CustomUnityPlayerActivity;
import com.Core.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
	@Test
	public void requestedPermissionComesBackToUnityGrantedThenDenied()
	{
		CustomUnityPlayerActivity activity = UnityHost.start();

		Permissions.RequestPermission(0, "Game", "OnCamera");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

		Permissions.RequestPermission(0, "Game", "OnCamera");
		activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

		assertEquals(Arrays.asList("Game.OnCamera(GRANTED)", "Game.OnCamera(DENIED)"), UnityHost.messages());
	}
}
