/*
 * Implements the runtime-permission work behind the static Permissions class. It maps an integer
 * permission type to a manifest permission string, checks grants with ContextCompat, and starts
 * requests on UnityPlayer.currentActivity. The integer type doubles as the request code. The maps
 * filled in RequestPermission are the ones the result handler later reads to route the answer back
 * to Unity.
 */
package com.Calsato;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.M)
public class AndroidMPermissions
{
    private final static String TAG = "Permissions";

    /**
     * Returns true for exactly three permissions: phone state, external storage read and external
     * storage write. AreRequiredPermissionsGranted uses it to pick which declared permissions
     * matter.
     */
    private boolean isRequiredPermission(String _permissionString)
    {
        boolean required = false;
        if (_permissionString.equals(Manifest.permission.READ_PHONE_STATE))
        {
            required = true;
        }
        else if (_permissionString.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            required = true;
        }
        else if (_permissionString.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            required = true;
        }

        return required;

    }


    /**
     * Maps a type from 0 to 7 to a manifest permission; for example, 1 gives RECORD_AUDIO and 7
     * gives WRITE_EXTERNAL_STORAGE. Any other value leaves the initial empty string in place.
     */
    private String returnPermissionString(int _requestedPermissionType)
    {
		String requestedPermission = "";
		
        switch (_requestedPermissionType)
        {
            case 0:
                requestedPermission = Manifest.permission.CAMERA;
                break;
            case 1:
                requestedPermission = Manifest.permission.RECORD_AUDIO;
                break;
            case 2:
                requestedPermission = Manifest.permission.READ_CONTACTS;
                break;
            case 3:
                requestedPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case 4:
                requestedPermission = Manifest.permission.READ_PHONE_STATE;
                break;
            case 5:
                requestedPermission = Manifest.permission.BODY_SENSORS;
                break;
            case 6:
                requestedPermission = Manifest.permission.SEND_SMS;
                break;
			case 7:
                requestedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
        }
		return requestedPermission;
    }

    /**
     * Reads the permissions declared in the app's manifest and returns false if any one accepted
     * by isRequiredPermission is not granted. It keeps looping rather than stopping at the first
     * denial.
     */
    public boolean AreRequiredPermissionsGranted()
    {
        boolean allPermissionsGranted = true;
		Log.e(TAG, "AreRequiredPermissionsGranted: Android Version is: " + android.os.Build.VERSION.SDK_INT + " >= 23");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{

			Log.e(TAG, "AreRequiredPermissionsGranted: Past version check");
			PackageInfo pi = null;
			String myPackage = UnityPlayer.currentActivity.getPackageName();
			try
			{
				pi = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(myPackage, PackageManager.GET_PERMISSIONS);
				for (String permission : pi.requestedPermissions)
				{
					if (isRequiredPermission(permission))
					{
						if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) != PackageManager.PERMISSION_GRANTED)
						{
							allPermissionsGranted = false;
						}
					}
				}

			}
			catch (PackageManager.NameNotFoundException e)
			{
				// If the package info cannot be read, the result stays at its initial true.
				Log.e(TAG, "Could not find package " + e);
			}
		}

        return allPermissionsGranted;
    }


	public boolean CheckPermission(int _requestedPermissionType)
	{
		boolean allPermissionsGranted = true;
		Log.e(TAG, "CheckPermission: Android Version is: " + android.os.Build.VERSION.SDK_INT + " >= 23");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{

			Log.e(TAG, "CheckPermission: Past version check");
			String permission = returnPermissionString(_requestedPermissionType);
			// An unmapped type arrives here with the empty string from returnPermissionString and
			// is reported as not granted, so callers cannot mistake it for a grant.
			if (permission == "")
			{
				Log.e(TAG,
						"The Requested Permission to be CHECKED was: " + permission + " It could not be paired up with a PERMISSION GROUP");
				allPermissionsGranted = false;
			}
			else
			{
				if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) != PackageManager.PERMISSION_GRANTED)
				{
					allPermissionsGranted = false;
				}
			}
		}
		else
		{
			// Below API 23 permissions are granted at install time, so the check returns true.
			Log.e(TAG, "Not Android M, Return True");
		}

		return allPermissionsGranted;
	}


    public void RequestPermission(int _requestedPermissionType, String _callbackName, String _callback,
                                  Map<Integer, String> _callbackObjects, Map<Integer, String> _callbackFunctions)
    {
		Log.e(TAG, "RequestPermission: Android Version is: " + android.os.Build.VERSION.SDK_INT + " >= 23");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
			Log.e(TAG, "RequestPermission: Past version check");
			// Only one request per type may be pending. A repeat call while the first is waiting
			// is ignored, and its callback names are not stored.
			if (!_callbackObjects.containsKey(_requestedPermissionType))
            {
                _callbackObjects.put(_requestedPermissionType, _callbackName);
                _callbackFunctions.put(_requestedPermissionType, _callback);
                // The type is passed as the request code, which is the key the result handler uses
                // to find the stored callback names.
                UnityPlayer.currentActivity.requestPermissions(new String[]{returnPermissionString(_requestedPermissionType)},
                        _requestedPermissionType);
            }
        }
    }

    public boolean ShouldShowAnExplination(int _requestedPermissionType)
    {
        // True when the system suggests showing a rationale before requesting the mapped
        // permission again.
        return UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(returnPermissionString(_requestedPermissionType));
    }
}
