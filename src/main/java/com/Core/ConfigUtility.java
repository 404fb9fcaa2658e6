package com.Core;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ConfigUtility 
{
	/**
	 * Gets the boolean with the specified key.
	 * 
	 * @param key The the key to retreive the element with.
	 * @return Returns the Boolean if the Bundle contains the key, false otherwise.
	 */
	public static boolean GetBoolForKey(String key)
	{
		// false is returned both when the meta-data cannot be loaded and when the key is absent,
		// so callers cannot tell the two apart.
		boolean rval = false;
		try
		{
			// A null bundle throws NullPointerException on the next line, which the catch below
			// turns into the default.
			Bundle bundle = GetBundle();
			rval = bundle.getBoolean(key);
		} 
		catch (NullPointerException e) 
		{
		    Log.e("CORE - Config for key", "Failed to load meta-data for key: " + key + ", NullPointer: " + e.getMessage());
		}
		return rval;
	}
	
	/**
	 * Gets the Bundle from the manifest so that it may search for elements.</br>
	 * 
	 * This is a helper method used internally by other public methods, and is 
	 * not intended for use outside of this class.
	 * 
	 * @return The current apps bundle if available, null otherwise.
	 */
	private static Bundle GetBundle()
	{
		// A null currentActivity or a null ApplicationInfo also lands in the NullPointerException
		// catch, so this method never throws and returns null instead.
		try 
		{		
		    Activity activity = UnityPlayer.currentActivity;
		    // GET_META_DATA is required; without it ApplicationInfo.metaData is not filled in.
		    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		    // This is null when the manifest declares no meta-data entries.
		    return ai.metaData;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		    Log.e("CORE - Config for key", "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} 
		catch (NullPointerException e) 
		{
		    Log.e("CORE - Config for key", "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Gets the float with the specified key.
	 * 
	 * @param key The the key to retreive the element with.
	 * @return Returns the Bundle's float for the key, float.MAX_VALUE if the meta-data could not be loaded.
	 */
	public static float GetFloatForKey(String key)
	{
		// Float.MAX_VALUE marks only a load failure; a missing key comes back as 0.0f from
		// Bundle.getFloat.
		float rval = Float.MAX_VALUE;
		try 
		{
			Bundle bundle = GetBundle();
			rval = bundle.getFloat(key);
		} 
		catch (NullPointerException e) 
		{
		    Log.e("CORE - Config for key", "Failed to load meta-data for key: " + key + ", NullPointer: " + e.getMessage());
		}
		return rval;
	}
	
	/**
	 * Gets the integer with the specified key.
	 * 
	 * @param key The the key to retreive the element with.
	 * @return Returns the Bundle's integer for the key, Integer.MAX_VALUE if the meta-data could not be loaded.
	 */
	public static int GetIntForKey(String key)
	{
		// Integer.MAX_VALUE marks only a load failure; a missing key, or one stored under another
		// type, gives 0.
		int rval = Integer.MAX_VALUE;
		try 
		{
			Bundle bundle = GetBundle();
			rval = bundle.getInt(key);
		} 
		catch (NullPointerException e) 
		{
		    Log.e("CORE - Config for key", "Failed to load meta-data for key: " + key + ", NullPointer: " + e.getMessage());
		}
		return rval;
	}
	
	/**
	 * Gets the string with the specified key.
	 * 
	 * @param key The the key to retreive the element with.
	 * @return Returns the Bundle's string for the key, an empty string if the meta-data could not be loaded.
	 */
	public static String GetStringForKey(String key)
	{
		// The empty string marks only a load failure; Bundle.getString returns null for a missing
		// key.
		String rval = "";
		try 
		{
			Bundle bundle = GetBundle();
			rval = bundle.getString(key);
		} 
		catch (NullPointerException e) 
		{
		    Log.e("CORE - Config for key", "Failed to load meta-data for key: " + key + ", NullPointer: " + e.getMessage());
		}
		return rval;
	}
}
