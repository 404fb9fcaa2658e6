/*
 * Static entry points for Unity that forward permission checks and requests to a fresh
 * AndroidMPermissions on API 23 and above, and answer directly on older systems. CallbackObjects
 * and CallbackFunctions hold, per permission type, the Unity object and method to notify.
 * RequestPermission fills them and onRequestPermissionsResult drains them, so a result is
 * delivered only for a type requested through this class.
 */
package com.Calsato;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.M)
@SuppressLint("UseSparseArrays")
public class Permissions
{

    private static final String TAG = "Permissions";

    /**
     * Keyed by permission type, which is also the request code; an entry lives from its request
     * until the result arrives.
     */
    private static Map<Integer, String> CallbackObjects = new HashMap<Integer, String>();
    private static Map<Integer, String> CallbackFunctions = new HashMap<Integer, String>();


    public static boolean AreRequiredPermissionsGranted()
    {
		boolean allPermissionsGranted = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			AndroidMPermissions aMp = new AndroidMPermissions();
			allPermissionsGranted = aMp.AreRequiredPermissionsGranted();
		}
		return allPermissionsGranted;
    }

	public static boolean CheckPermission(int _requestedPermissionType)
	{
		boolean allPermissionsGranted = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			AndroidMPermissions aMp = new AndroidMPermissions();
			allPermissionsGranted = aMp.CheckPermission(_requestedPermissionType);
		}

		return allPermissionsGranted;
	}

    public static void RequestPermission(int _requestedPermissionType, String _callbackName, String _callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            AndroidMPermissions aMp = new AndroidMPermissions();
            aMp.RequestPermission(_requestedPermissionType, _callbackName, _callback, CallbackObjects, CallbackFunctions);
        }
        else
        {
            // Older systems grant at install time, so the callback gets GRANTED at once and no
            // request is made.
            UnityPlayer.UnitySendMessage(_callbackName, _callback, "GRANTED");
        }
    }


    public static boolean ShouldShowAnExplination(int _requestedPermissionType)
    {

        boolean showExplination = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            AndroidMPermissions aMp = new AndroidMPermissions();
            showExplination = aMp.ShouldShowAnExplination(_requestedPermissionType);
        }
        return showExplination;
    }


    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (CallbackObjects.containsKey(requestCode))
        {
            // Only the first result counts, since each request asks for a single permission; an
            // empty result array is reported as DENIED.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                UnityPlayer.UnitySendMessage(CallbackObjects.get(requestCode), CallbackFunctions.get(requestCode), "GRANTED");
            }
            else
            {
                UnityPlayer.UnitySendMessage(CallbackObjects.get(requestCode), CallbackFunctions.get(requestCode), "DENIED");
            }
            // Removing the entries lets the same type be requested again.
            CallbackObjects.remove(requestCode);
            CallbackFunctions.remove(requestCode);
        }
    }

}
