/*
 * Static helpers called from Unity through UnityPlayer.currentActivity. They query the device
 * (cameras, microphone, volume, free space, country, API level), read app metadata, copy packaged
 * assets out of an APK or OBB to disk, read and write text files on external storage, and start
 * store or settings activities. Most return their result directly; the spinner's back key and the
 * advertising ID are reported later with UnitySendMessage. The only shared state is
 * m_SpinnerDialog, which each ShowSpinner call replaces.
 */
package com.DalveLix.Utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class Utils
{
	private static final String TAG = "BudgeDalveLix";
	
	/**
	 * Holds the most recent spinner so the next ShowSpinner call can dismiss it before showing or
	 * hiding.
	 */
	private static SpinnerDialog m_SpinnerDialog = null;
	
	/**
	 * The values combine by addition: FRONT 1 plus BACK 2 gives BOTH 3.
	 */
	private static final int CAMERA_NONE = 0;
	private static final int CAMERA_FRONT = 1;
	private static final int CAMERA_BACK = 2;
	private static final int CAMERA_BOTH = 3;

	// A constant specifying the camera feature status is unspecified.
	private static final int CAMERA_UNSPECIFIED = 4;
	
	public static int GetDeviceCameraAvailability()
	{
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		
		// Features are summed onto CAMERA_NONE: a device with both cameras gives 0 + 2 + 1 = 3,
		// one with only a front camera gives 1.
		int cameras = CAMERA_NONE;
		
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			cameras += CAMERA_BACK;
		}
		
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
		{
			cameras += CAMERA_FRONT;
		}
		
		return cameras;
	}
	
	public static boolean CheckIfPrimaryCameraAvailable()
	{
		// Below LOLLIPOP, and on devices without FEATURE_CAMERA, the method returns true without
		// probing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			Context context = UnityPlayer.currentActivity.getApplicationContext();

			PackageManager pm = context.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			{
				try
				{
					CameraManager manager = (CameraManager) context
							.getSystemService(Context.CAMERA_SERVICE);
					// Listing camera ids acts as a probe; a CameraAccessException makes the method
					// return false.
					String pickedCamera = manager.getCameraIdList()[0];
				} 
				catch (CameraAccessException e)
				{
					Log.d("CameraActivity", "getCameraIdListFailed");
					return false;
				}
			}
		}

		return true;
	}
	
	public static boolean IsAppInstalled(String packageName)
	{
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        boolean installed = false;
		
        try
        {
           // Presence is decided only by whether getPackageInfo throws NameNotFoundException; the
           // returned info is not used.
           pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           installed = true;
        }
        catch (NameNotFoundException e)
		{
           installed = false;
        }
		
        return installed;
	}
	
	public static boolean IsYouTubeAppOnDevice()
	{
		return IsAppInstalled("com.google.android.youtube");
	}
	
	/**
	 * Returns the absolute path when the directory exists or mkdirs creates it, and "" when both
	 * fail.
	 */
	private static String GetDestinationPath(String destinationPath)
	{
		File destinationFile = new File(destinationPath);
		if (destinationFile.exists())
		{
		 return destinationFile.getAbsolutePath();
		}
		else if(destinationFile.mkdirs())
		{
		 return destinationFile.getAbsolutePath();
		}
		
		return "";
	}
	
	private static void CopyFile(InputStream is, OutputStream os) throws IOException
	{
		// Copies in 1024-byte chunks until read returns -1; neither stream is closed here, the
		// callers close them.
		byte[] buffer = new byte[1024];
		int length;
		
		while ((length = is.read(buffer)) != -1)
		{
			os.write(buffer, 0, length);
		}
	}
	
	public static String MoveFileFromObbToDisk(String fileName, String fullPath, String destinationPath)
	{
		String result = "";

		if (fullPath.startsWith("jar") && fullPath.contains(".obb!/assets"))
		{
			OutputStream outStream = null;
			InputStream inStream = null;

			try
			{
				URL url = new URL(fullPath + fileName);
				inStream = url.openStream();
				File file = new File(GetDestinationPath(destinationPath), fileName);
				result = file.getAbsolutePath();
				outStream = new FileOutputStream(file);
				CopyFile(inStream, outStream);
				inStream.close();
				outStream.flush();
				outStream.close();
			}
			catch (IOException e)
			{
				// Any I/O failure, including the path set just before the copy, yields "".
				result = "";
				Log.e("tag", "MoveFileFromObbToDisk - " + e.getMessage());
			}
		}

		return result;
	}
	
	public static String MoveFileFromApkToDisk(String fileName, String fullPath, String destinationPath)
	{
		OutputStream outStream = null;
		InputStream inStream = null;
		String result = "";

		if (fullPath.startsWith("jar") && fullPath.contains(".apk!/assets"))
		{
			int startPos = fullPath.indexOf("/assets/");
			int lastPos = fullPath.lastIndexOf("/");
			String resource = fullPath.substring(startPos + 8, lastPos);
			AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
			String[] files = null;
			boolean error = false;
			
			try
			{
				files = assetManager.list(resource);
			}
			catch (IOException e)
			{
				error = true;
				Log.e("AssetDownloader", "downloadProductFromDisk - " + result, e);
			}

			if (!error)
			{
				// The first listed asset whose name contains fileName is copied and returned; if
				// its copy fails the loop tries later matches, and no match leaves "". The file on
				// disk takes the asset's full name, not fileName.
				for (String filename : files)
				{
					if (filename.contains(fileName))
					{
						try
						{
							// Asset path is folder, separator and name, e.g. "Videos/intro.mp4".
							inStream = assetManager.open(String.format("%s%s%s", resource, File.separator, filename));
							File file = new File(GetDestinationPath(destinationPath), filename); 
							result = file.getAbsolutePath();
							outStream = new FileOutputStream(file);
							CopyFile(inStream, outStream);
							inStream.close();
							inStream = null;
							outStream.flush();
							outStream.close();
							outStream = null;
							return result;
						}
						catch (IOException e)
						{
							result = "";
							Log.e("tag", "downloadProductFromDisk - ", e);
						}
					}
				}
			}
		}
		return result;
	}
	
	public static String PersistentDataPath()
	{
		return UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getAbsolutePath();
	}

	@SuppressLint("NewApi")
	private static void HideSystemUI()
	{
		// System-UI flags must be set on the UI thread, so the change is posted there.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(android.os.Build.VERSION.SDK_INT >=
						android.os.Build.VERSION_CODES.KITKAT)
				{
					UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility(
								  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
								  View.SYSTEM_UI_FLAG_FULLSCREEN |
								  View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
								  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
								  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
								  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}	
			}
		});
	}

	public static void TriggerAndroidBackButton()
	{
		// A DOWN then an UP event make one full back press dispatched to the activity.
		UnityPlayer.currentActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		UnityPlayer.currentActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	public static void ShowSpinner(boolean show, boolean useOverlay, String callbackObjectName)
	{
		// The previous spinner is dismissed first, so ShowSpinner(false, ...) only hides it and at
		// most one spinner is kept.
		if (m_SpinnerDialog != null)
		{
			m_SpinnerDialog.Dismiss();
		}
		if (show)
		{
			m_SpinnerDialog = new SpinnerDialog(useOverlay);
			// Set before posting so run() and its key listener see the callback name.
			m_SpinnerDialog.m_CallbackObjectName = callbackObjectName;
			UnityPlayer.currentActivity.runOnUiThread(m_SpinnerDialog);
		}
	}
	
	private static class SpinnerDialog implements Runnable
	{
		public String m_CallbackObjectName;
		
		ProgressDialog m_ProgressDialog = null;
		boolean m_UseOverlay = true;
		// Set by Dismiss, which may come before run() has shown the dialog.
		volatile boolean m_Dismissed = false;

		public SpinnerDialog(boolean useOverlay)
		{
			m_UseOverlay = useOverlay;
		}

		public void Dismiss()
		{
			// Set before the null check so a run() that has not executed yet sees it and skips
			// show().
			m_Dismissed = true;
			if (m_ProgressDialog != null)
			{
				m_ProgressDialog.dismiss();
			}
		}

		@Override
		public void run()
		{
			try
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					Log.w(TAG, "Version code >= android.os.Build.VERSION_CODES.HONEYCOMB");
					m_ProgressDialog = new ProgressDialog(new ContextThemeWrapper(UnityPlayer.currentActivity, android.R.style.Theme_DeviceDefault_Light_Dialog));
				}
				else
				{
					Log.w(TAG, "Version code < android.os.Build.VERSION_CODES.HONEYCOMB");
					m_ProgressDialog = new ProgressDialog(UnityPlayer.currentActivity);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "SpinnerDialog Runnable could not create ProgressDialog, aborting run() method!!!");
				return;
			}


			// Not cancelable, so the back key does not close it; the key listener below instead
			// sends "SpinnerCancel" with an empty message to the callback object and consumes the
			// key.
			m_ProgressDialog.setCancelable(false);

			m_ProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
    			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
    			{
    				boolean handled = false;
    				if(keyCode == KeyEvent.KEYCODE_BACK)
    				{
							if (m_CallbackObjectName != null)
							{
								UnityPlayer.UnitySendMessage(m_CallbackObjectName, "SpinnerCancel", "");
							}
    					handled = true;
    				}
    				return handled;
    			}
			});

			// Without the overlay the dim layer is removed and the content behind stays at full
			// brightness.
			if (!m_UseOverlay)
			{
				m_ProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}

			// Skips showing when Dismiss ran between posting this runnable and now.
			if (!m_Dismissed)
			{
				m_ProgressDialog.show();
			}
		}
	}


	public static boolean IsIntentSafe(Intent intent)
	{
		final PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		// True when at least one activity can resolve the intent; no query flags are passed.
		return activities.size() > 0;
	}

	/**
	 * If an app handles the market URI, the decoded fallback URL is opened as a connection.
	 * The market intent is then started once the connection answers; if it throws, nothing opens.
	 * Otherwise the decoded fallback is opened instead. NEW_TASK is needed because the application
	 * context starts these activities.
	 */
	public static void OpenStore(String androidMarketURI, String fallback)
	{	
		// Both arguments arrive URI-encoded and are decoded first, e.g. "%3A" becomes ":".
		final String marketUri = Uri.decode(androidMarketURI);
		final String marketFallback = Uri.decode(fallback);
		
		Context context = UnityPlayer.currentActivity.getApplicationContext();
			
		try
		{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(marketUri));
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if(IsIntentSafe(marketIntent))
			{
				HttpURLConnection urlConnection = null;
					
				URL url = new URL(marketFallback);
					
				try
				{
					urlConnection = (HttpURLConnection) url.openConnection();
					InputStream in = urlConnection.getInputStream();
					context.startActivity(marketIntent);
				}
				catch(Exception e)
				{
					return;
				}
				finally
				{
					urlConnection.disconnect();
				}
			}
			else
			{
				marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(marketFallback));
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(marketIntent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean DeviceHasMicrophone()
	{
		Context context = UnityPlayer.currentActivity;
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	public static int GetDeviceVolume()
	{
		AudioManager audio = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		// Returns the music stream's volume index, between 0 and that stream's maximum, not a
		// percentage.
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static float GetDeviceFreeSpace()
	{
		// Free bytes on the data partition are block size times available blocks, e.g. 4096 × 1000
		// = 4,096,000, returned as a float.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		}
		else
		{
            // Casting to long before multiplying keeps the int product from overflowing on large
            // partitions.
            long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
			return bytesAvailable;
		}
	}
	
	public static String getUserCountry()
	{
		Context context = UnityPlayer.currentActivity;
	    String country = "";
	    try
		{
	        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        final String simCountry = tm.getSimCountryIso();

	        // Order: SIM country, then network country unless the phone is CDMA, then the locale's
	        // country; only the first two are lower-cased, and any exception gives "".
	        if (simCountry != null && simCountry.length() == 2)
			{ // SIM country code is available
	            // Two-letter ISO code lower-cased with a fixed locale, e.g. "US" becomes "us".
	            return simCountry.toLowerCase(Locale.US);
	        }
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
			{ 
	            String networkCountry = tm.getNetworkCountryIso();
	            if (networkCountry != null && networkCountry.length() == 2)
				{ // network country code is available
	                return networkCountry.toLowerCase(Locale.US);
	            }
	        }
	        country = context.getResources().getConfiguration().locale.getCountry();
	    }
		catch (Exception e)
		{
		}

	    return country != null ? country : "";
	}
	
	public static String GetApplicationName()
	{
		ApplicationInfo applicationInfo = UnityPlayer.currentActivity.getApplicationInfo();
		// Resolves the label through its string resource id rather than reading the label text
		// directly.
		int stringId = applicationInfo.labelRes;
	
		return UnityPlayer.currentActivity.getString(stringId);
	}	
	
	public static String GetApplicationVersion()
	{
		String version = "";
		
		try
		{
			PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			
			// Stays "" when the package lookup fails.
			version = pInfo.versionName;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}		
		
		return version;		
	}
	
	public static String GetApplicationVersionCode()
	{
		int version = 0;
		
		try
		{
			PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			
			// The integer code is returned as a decimal string, "0" when the lookup fails.
			version = pInfo.versionCode;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}		
		
		return String.valueOf(version);
	}	
	
	public static String GetDeviceAPICodename()
	{
		// Release builds report "REL" here.
		return Build.VERSION.CODENAME;
	}
	
	public static int GetDeviceAPILevel()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static void OpenSettings()
	{
		Intent applicationIntent = new Intent();
		
		applicationIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package:" URI opens this app's details page; NEW_TASK is needed because the
		// application context starts it.
		applicationIntent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
		applicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		UnityPlayer.currentActivity.getApplicationContext().startActivity(applicationIntent);
	}
	
	public static boolean CreateLocalFile(String dirName, String fileName, String result)
	{
		boolean status = false;
		
		File sdCard = Environment.getExternalStorageDirectory();
		// Files live under <external storage>/<dirName>/<package name>; mkdirs' result is not
		// checked, and any write failure returns false.
		String path = sdCard.getAbsolutePath() + "/" + dirName + "/" + UnityPlayer.currentActivity.getPackageName();
		File dir = new File(path);
		
		dir.mkdirs();
		
		File file = new File(dir, fileName);
		FileWriter fileWriter = null;
		
		try
		{
			// FileWriter replaces any existing contents of the file.
			fileWriter = new FileWriter(file);
			fileWriter.write(result);
			fileWriter.close();
			status = true;
		}
		catch (Exception e)
		{
			status = false;
		}
		
		return status;
	}
	
	public static String RetrieveLocalFile(String dirName, String fileName)
	{
		
		String result = "";

		File sdCard = Environment.getExternalStorageDirectory();
		// Uses the same path as CreateLocalFile, so the two pair up; a missing or unreadable file
		// returns "".
		String path = sdCard.getAbsolutePath() + "/" + dirName + "/" + UnityPlayer.currentActivity.getPackageName();
		File dir = new File(path);
		BufferedReader bufferedReader = null;
		StringBuilder builder = new StringBuilder();

		dir.mkdirs();

		File file = new File(dir, fileName);

		try
		{
			bufferedReader = new BufferedReader(new FileReader(file));
			
			String line = null;
			
			while ((line = bufferedReader.readLine()) != null)
			{
				// readLine drops line terminators and lines are joined without a separator, so
				// "a\nb" reads back as "ab".
				builder.append(line);
			}
			bufferedReader.close();
			
			result = builder.toString();
		}
		catch (Exception e)
		{
			result = "";
		}
		
		return result;
	}
	
	/**
	 * Runs off the main thread because getAdvertisingIdInfo blocks and may not be called on the
	 * main thread.
	 */
	private static class LoadAdID implements Runnable
	{
		String CallbackObject;
		String CallbackName;
		
		LoadAdID(String callbackObject, String callbackName)
		{
			CallbackObject = callbackObject;
			CallbackName = callbackName;
		}
		@Override
		public void run()
		{
			AdvertisingIdClient.Info adInfo = null;
			
			try
			{
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
				
				String id = adInfo.getId();
				
				// A null id or any exception sends no callback at all.
				if (id != null)
				{
					Utils.ReturnAdvertisingID(CallbackObject, CallbackName, id);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void GetAndroidAdvertisingID(String callbackObject, String callbackName)
	{		
		// A new thread per call; the ID is delivered from that thread through UnitySendMessage.
		Thread thread = new Thread(new LoadAdID(callbackObject, callbackName));
		thread.start();		
	}
	
	private static void ReturnAdvertisingID(String callbackObject, String callbackName, String id)
	{
		// Without both names no message is sent.
		if (callbackObject != null && callbackName != null)
		{
			UnityPlayer.UnitySendMessage(callbackObject, callbackName, id);
		}
	}
}
