/*
 * Exercises the Utils plug-in against a Robolectric device whose package manager, system services
 * and files each test sets up. The areas covered are camera and microphone features, installed
 * packages and resolvable intents, files copied out of the APK and an expansion file, local save
 * files, the spinner, store and settings intents, device and manifest facts, and the advertising
 * ID. Results are checked as return values or as messages logged for Unity. The launcher activity
 * is started before each test, and its package manager shadow is kept for setting features and
 * packages.
 */
package com.DalveLix.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.Core.UnityHost;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	private Activity m_Activity;
	private ShadowPackageManager m_Device;

	@Before
	public void start()
	{
		m_Activity = UnityHost.start();
		m_Device = shadowOf(m_Activity.getPackageManager());
	}

	@Test
	public void camerasComeFromTheCameraFeatures()
	{
		m_Device.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		m_Device.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		// The result adds 2 for a back camera and 1 for a front one: none gives 0, front only 1,
		// both 3, back only 2.
		assertEquals(0, Utils.GetDeviceCameraAvailability());
		m_Device.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		assertEquals(1, Utils.GetDeviceCameraAvailability());
		m_Device.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertEquals(3, Utils.GetDeviceCameraAvailability());
		m_Device.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		assertEquals(2, Utils.GetDeviceCameraAvailability());

		CameraManager cameras = (CameraManager) m_Activity.getSystemService(Context.CAMERA_SERVICE);
		// A camera registered with the camera service under id "0" makes the primary camera count
		// as available.
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		assertTrue(Utils.CheckIfPrimaryCameraAvailable());
	}

	@Test
	public void installedAppsAndSafeIntents()
	{
		// The YouTube check passes once a package named com.google.android.youtube is installed.
		assertFalse(Utils.IsYouTubeAppOnDevice());
		PackageInfo youTube = new PackageInfo();
		youTube.packageName = "com.google.android.youtube";
		m_Device.installPackage(youTube);
		assertTrue(Utils.IsYouTubeAppOnDevice());
		assertFalse(Utils.IsAppInstalled("org.example.missing"));

		// An intent counts as safe when some activity resolves it: the launcher intent does, and
		// an unknown action does not.
		assertTrue(Utils.IsIntentSafe(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
		assertFalse(Utils.IsIntentSafe(new Intent("org.example.NOTHING")));
	}

	@Test
	public void filesAreCopiedOutOfTheApkAndTheObb() throws Exception
	{
		File dest = new File(m_Activity.getFilesDir(), "movies/new");
		// Given "mp4" and the APK's CaltaTec asset folder, intro.mp4 is copied into dest, which
		// does not exist yet, and its absolute path is returned.
		String copied = Utils.MoveFileFromApkToDisk("mp4", "jar:file:/data/app/base.apk!/assets/CaltaTec/", dest.getPath());
		assertEquals(new File(dest, "intro.mp4").getAbsolutePath(), copied);
		assertEquals("apk:video", new String(Files.readAllBytes(new File(copied).toPath()), StandardCharsets.UTF_8));

		File obb = new File(m_Activity.getCacheDir(), "main.1.com.Core.obb");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
		{
			zip.putNextEntry(new ZipEntry("assets/Videos/outro.mp4"));
			zip.write("obb:video".getBytes(StandardCharsets.UTF_8));
		}
		// The URL has the form jar:file:<obb path>!/<folder>, and the named entry is read out of
		// that zip.
		copied = Utils.MoveFileFromObbToDisk("outro.mp4", "jar:file:" + obb.getAbsolutePath() + "!/assets/Videos/", dest.getPath());
		assertEquals("obb:video", new String(Files.readAllBytes(new File(copied).toPath()), StandardCharsets.UTF_8));

		// URLs with no jar: prefix and no entry part give an empty string instead of a path.
		assertEquals("", Utils.MoveFileFromApkToDisk("mp4", "file:/data/app/base.apk", dest.getPath()));
		assertEquals("", Utils.MoveFileFromObbToDisk("outro.mp4", "file:" + obb.getAbsolutePath(), dest.getPath()));
	}

	@Test
	public void localFilesAreWrittenAndReadBack()
	{
		assertTrue(Utils.CreateLocalFile("Saves", "slot1.txt", "line one\nline two"));
		// Reading back joins the lines with their line breaks dropped, and a file never written
		// reads as an empty string.
		assertEquals("line oneline two", Utils.RetrieveLocalFile("Saves", "slot1.txt"));
		assertEquals("", Utils.RetrieveLocalFile("Saves", "slot2.txt"));
		assertEquals(m_Activity.getFilesDir().getAbsolutePath(), Utils.PersistentDataPath());
	}

	@Test
	public void spinnerTurnsBackIntoSpinnerCancelUntilDismissed() throws InterruptedException
	{
		Utils.ShowSpinner(true, true, "Loader");
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog);
		// Back leaves the spinner up; by the end, exactly one SpinnerCancel has been sent.
		spinner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(spinner.isShowing());
		Utils.ShowSpinner(false, true, "Loader");
		assertFalse(spinner.isShowing());
		assertEquals(Arrays.asList("Loader.SpinnerCancel()"), UnityHost.messages());

		// Showing and hiding from a thread other than the main one still takes effect once the
		// main looper has run what was queued.
		Thread game = new Thread(() -> {
			Utils.ShowSpinner(true, true, "Loader");
			Utils.ShowSpinner(false, true, "Loader");
		});
		game.start();
		game.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void storeOpensTheMarketWhenAnAppHandlesItElseTheFallback() throws Exception
	{
		// Port 0 lets the system pick a free port; the server answers 200 with no body to every
		// path, so the fallback address is reachable.
		HttpServer fallbackSite = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fallbackSite.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		fallbackSite.start();
		String fallback = "http://127.0.0.1:" + fallbackSite.getAddress().getPort() + "/game";
		try
		{
			// No activity handles market: links yet, so the fallback URL is the one that opens.
			Utils.OpenStore("market://details?id=com.Core", fallback);
			assertEquals(Uri.parse(fallback), shadowOf(m_Activity).getNextStartedActivity().getData());

			ComponentName market = new ComponentName("com.android.vending", "com.android.vending.Details");
			IntentFilter marketLinks = new IntentFilter(Intent.ACTION_VIEW);
			marketLinks.addDataScheme("market");
			m_Device.addActivityIfNotPresent(market);
			m_Device.addIntentFilterForActivity(market, marketLinks);
			// Once an activity is registered for the market scheme, the market link opens; the
			// arguments are passed URL-encoded and still come out decoded.
			Utils.OpenStore(Uri.encode("market://details?id=com.Core"), Uri.encode(fallback));
			assertEquals(Uri.parse("market://details?id=com.Core"), shadowOf(m_Activity).getNextStartedActivity().getData());
		}
		finally
		{
			fallbackSite.stop(0);
		}
	}

	@Test
	public void settingsOpenThisAppsDetailsAndBackReachesTheActivity()
	{
		Utils.OpenSettings();
		Intent settings = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The details screen opens for this app's own package.
		assertEquals(Uri.parse("package:com.Core"), settings.getData());

		// The simulated back key ends with the launcher activity finishing.
		Utils.TriggerAndroidBackButton();
		assertTrue(m_Activity.isFinishing());
	}

	@Test
	public void deviceFactsComeFromTheDeviceAndTheManifest()
	{
		m_Device.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		assertTrue(Utils.DeviceHasMicrophone());
		((AudioManager) m_Activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		assertEquals(7, Utils.GetDeviceVolume());

		TelephonyManager telephony = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("CA");
		shadowOf(telephony).setNetworkCountryIso("FR");
		// The SIM's country comes first, lower-cased. An empty SIM value falls back to the
		// network's, and with both empty the locale's country is returned unchanged.
		assertEquals("ca", Utils.getUserCountry());
		shadowOf(telephony).setSimCountryIso("");
		assertEquals("fr", Utils.getUserCountry());
		shadowOf(telephony).setNetworkCountryIso("");
		assertEquals(m_Activity.getResources().getConfiguration().locale.getCountry(), Utils.getUserCountry());

		// The name, version and version code come from the test app's manifest.
		assertEquals("Unity Plug-ins", Utils.GetApplicationName());
		assertEquals("1.0", Utils.GetApplicationVersion());
		assertEquals("1", Utils.GetApplicationVersionCode());
		assertEquals(Build.VERSION.SDK_INT, Utils.GetDeviceAPILevel());
		assertEquals(Build.VERSION.CODENAME, Utils.GetDeviceAPICodename());
	}

	@Test
	public void advertisingIdReachesTheAskingObject() throws InterruptedException
	{
		Utils.GetAndroidAdvertisingID("Ads", "OnAdvertisingId");
		// The ID arrives asynchronously, so the test polls the log up to 200 times at 10 ms, two
		// seconds at most, before comparing.
		for (int i = 0; i < 200 && UnityHost.messages().isEmpty(); i++)
		{
			Thread.sleep(10);
		}
		// The expected ID is asked of the same client, so the message must carry exactly the ID it
		// returns.
		String id = AdvertisingIdClient.getAdvertisingIdInfo(m_Activity).getId();
		assertEquals(Arrays.asList("Ads.OnAdvertisingId(" + id + ")"), UnityHost.messages());
	}
}
