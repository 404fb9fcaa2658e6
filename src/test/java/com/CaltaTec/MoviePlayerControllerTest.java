/*
 * Plays movies through MoviePlayerController inside a Robolectric host. It checks the dialog
 * shown, the data sources and states of MoviePlayer's video and audio players, the surface size,
 * and the completion or skip messages sent to the object named "Movie". The helpers build a
 * controller and start playback from the APK's assets. They then fire the surface callbacks and
 * idle the main looper so the players get prepared. The fake media last 1000 ms, so idling two
 * seconds plays them to the end.
 */
package com.CaltaTec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.Core.R;
import com.Core.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerControllerTest
{
	private Activity m_Activity;

	/**
	 * Each test medium holds its own name ("apk:video", "obb:audio"...), which becomes its data
	 * source; players called in a wrong state err as on a device.
	 */
	@Before
	public void start()
	{
		// Reading nine bytes at the entry's offset recovers names such as "apk:video", "obb:video"
		// or "apk:audio", each nine characters long, so a player's data source shows which file
		// and which track was opened.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer name = ByteBuffer.allocate(9);
			try
			{
				new FileInputStream(fd).getChannel().read(name, offset);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
			return new String(name.array());
		});
		// Every source lasts 1000 ms and is prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		m_Activity = UnityHost.start();
	}

	private void writeExpansionFile(String... entries) throws IOException
	{
		// The name follows the expansion file pattern main.<version code>.<package>.obb, with
		// version code 1, the value Utils reports for this app.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.Core/main.1.com.Core.obb");
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
		{
			for (String name : entries)
			{
				// Every entry holds "obb:video", whatever its name.
				byte[] data = "obb:video".getBytes();
				ZipEntry entry = new ZipEntry(name);
				CRC32 crc = new CRC32();
				crc.update(data);
				// A stored entry keeps its bytes uncompressed at a fixed offset, which is what
				// lets the descriptor transform read the name directly; for STORED entries
				// ZipOutputStream needs the size and CRC set before putNextEntry.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
			}
		}
	}

	private MoviePlayerController controller(boolean separateAudio, int skipDelay)
	{
		MoviePlayerController controller = new MoviePlayerController();
		controller.SetUnityObjectName("Movie");
		controller.SetDelayValue(skipDelay);
		// Flag 0 enables skipping, as backSkipsWhileSkippingIsEnabled shows by clearing it; flag
		// 12 turns on the separate audio track, whose player then gets "apk:audio".
		controller.SetBooleanVariable(0, true);
		controller.SetBooleanVariable(4, true);
		controller.SetBooleanVariable(12, separateAudio);
		return controller;
	}

	/** Plays the movie up to the point where the surface exists and every player is prepared. */
	private Dialog play(MoviePlayerController controller)
	{
		controller.PlayFromAsset("CaltaTec/intro.mp4", "CaltaTec/intro.m4a");
		return prepare();
	}

	private Dialog prepare()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		SurfaceView surface = dialog.findViewById(R.id.RenderScreen);
		SurfaceHolder holder = surface.getHolder();
		// Each callback the controller registered is told that the surface exists, as the window
		// would on a device; idling then lets the zero-delay preparation finish and playback
		// start.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static MediaPlayer player(String name)
	{
		// MoviePlayer keeps its players in static fields, read here by name: "mVideoPlayer" or
		// "mAudioPlayer".
		return ReflectionHelpers.getStaticField(MoviePlayer.class, name);
	}

	/** The decoder reports a 640x360 video; gives the surface's size afterwards. */
	private static ViewGroup.LayoutParams reportVideoSize(Dialog dialog)
	{
		MediaPlayer video = player("mVideoPlayer");
		// The listener is taken from the player's private field and called directly, as a decoder
		// would call it on learning the frame size.
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(video, "mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(video, 640, 360);
		return dialog.findViewById(R.id.RenderScreen).getLayoutParams();
	}

	@Test
	public void playsVideoAndAudioFromTheApkToCompletion()
	{
		Dialog dialog = play(controller(true, 0));
		assertTrue(dialog.isShowing());
		assertEquals(DataSource.toDataSource("apk:video"), shadowOf(player("mVideoPlayer")).getDataSource());
		assertEquals(DataSource.toDataSource("apk:audio"), shadowOf(player("mAudioPlayer")).getDataSource());
		assertTrue(player("mVideoPlayer").isPlaying());
		assertTrue(player("mAudioPlayer").isPlaying());
		// With no scale set, the surface takes the video's own 640x360.
		ViewGroup.LayoutParams size = reportVideoSize(dialog);
		assertEquals(640, size.width);
		assertEquals(360, size.height);

		// Two seconds runs past the 1000 ms end, so the dialog closes and completion is reported
		// once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("Movie.OnMovieCompleted()"), UnityHost.messages());

		// On the portrait screen, fit-width (3) and fit-best (1) both fill the width.
		Point screen = new Point();
		m_Activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
		for (int scale : new int[]{3, 1})
		{
			MoviePlayerController fitted = controller(false, 0);
			fitted.SetScale(scale);
			size = reportVideoSize(play(fitted));
			assertEquals(screen.x, size.width);
			// The width is the screen's and the height keeps the video's ratio; for example, a
			// 320-pixel-wide screen gives 320 * 360 / 640 = 180.
			assertEquals(screen.x * 360 / 640, size.height);
			// Pausing frees the players before the next pass builds a new dialog.
			MoviePlayerController.Pause(true);
		}
	}

	@Test
	public void pausedMovieIsRebuiltWhenTheFocusedWindowResumes()
	{
		// Gives the launcher activity focus (HasFocus) before playing, the case in which
		// Pause(false) rebuilds the movie.
		m_Activity.onWindowFocusChanged(true);
		Dialog dialog = play(controller(false, 0));
		MoviePlayerController.Pause(true);
		assertFalse(dialog.isShowing());
		MoviePlayerController.Pause(false);
		// The rebuild shows a new dialog with a new surface, so the surface callbacks must be
		// fired again.
		Dialog resumed = prepare();
		assertTrue(resumed.isShowing());
		assertTrue(player("mVideoPlayer").isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("Movie.OnMovieCompleted()"), UnityHost.messages());
		// Once the movie has completed, pausing and resuming builds no new dialog: the latest one
		// is still the finished dialog.
		MoviePlayerController.Pause(true);
		MoviePlayerController.Pause(false);
		assertEquals(resumed, ShadowDialog.getLatestDialog());
		assertFalse(resumed.isShowing());
	}

	@Test
	public void playsTheVideoFromTheExpansionFileWhenThereIsOne() throws IOException
	{
		// The APK also holds CaltaTec/intro.mp4, so an "obb:video" source shows that the expansion
		// file's copy was chosen.
		writeExpansionFile("assets/CaltaTec/intro.mp4");
		play(controller(false, 0));
		assertEquals(DataSource.toDataSource("obb:video"), shadowOf(player("mVideoPlayer")).getDataSource());
		assertTrue(player("mVideoPlayer").isPlaying());
		MoviePlayerController.Pause(true);
	}

	@Test
	public void tapSkipsOnlyOnceTheDelayHasPassed()
	{
		Dialog dialog = play(controller(false, 500));
		SurfaceView surface = dialog.findViewById(R.id.RenderScreen);
		// A tap before the 500 ms delay does nothing; after 500 ms of idling, the next tap skips.
		surface.performClick();
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		surface.performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("Movie.OnMovieSkipped()"), UnityHost.messages());
	}

	@Test
	public void backSkipsWhileSkippingIsEnabled()
	{
		MoviePlayerController controller = controller(false, 500);
		// With flag 0 cleared, back is ignored and nothing is sent.
		controller.SetBooleanVariable(0, false);
		Dialog dialog = play(controller);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		assertTrue(UnityHost.messages().isEmpty());
		MoviePlayerController.Pause(true);

		dialog = play(controller(false, 500));
		// Back skips at once, without waiting for the 500 ms delay that taps need.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("Movie.OnMovieSkipped()"), UnityHost.messages());
	}

	@Test
	public void playerErrorSkipsAndPauseFreesThePlayers()
	{
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The error fires 100 ms into playback, so idling 200 ms reaches it; the error is reported
		// as a skip.
		failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
		Dialog dialog = play(controller(false, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("Movie.OnMovieSkipped()"), UnityHost.messages());

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		dialog = play(controller(false, 0));
		MediaPlayer video = player("mVideoPlayer");
		MoviePlayerController.Pause(true);
		assertFalse(dialog.isShowing());
		// END is the state after release, so Pause(true) released the video player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(video).getState());

		// A missing asset with no audio path shows no dialog and is also reported as a skip.
		controller(false, 0).PlayFromAsset("CaltaTec/missing.mp4", "");
		assertFalse(prepare().isShowing());
		assertEquals(Arrays.asList("Movie.OnMovieSkipped()", "Movie.OnMovieSkipped()"), UnityHost.messages());
	}

	@Test
	public void assetExistsInTheApkAndUnderAssetsInTheExpansionFile() throws IOException
	{
		writeExpansionFile("assets/CaltaTec/outro.mp4", "assets/Other/credits.mp4");
		MoviePlayerController controller = new MoviePlayerController();
		// intro.mp4 is found in the APK, and outro.mp4 only under assets/ in the expansion file;
		// the credits entry outside CaltaTec and the missing file are both expected not to be
		// found.
		assertTrue(controller.AssetExists("CaltaTec/intro.mp4"));
		assertTrue(controller.AssetExists("CaltaTec/outro.mp4"));
		assertFalse(controller.AssetExists("Other/credits.mp4"));
		assertFalse(controller.AssetExists("CaltaTec/missing.mp4"));
	}

	@Test
	public void youTubeVideoPlaysToItsEndOrIsSkippedWithBack()
	{
		controller(false, 0).PlayYouTubeVideo("video-id", "developer-key");
		Intent intent = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals("video-id", intent.getStringExtra(YouTubePlayerActivity.EXTRA_VIDEO_ID));
		assertEquals("developer-key", intent.getStringExtra(YouTubePlayerActivity.EXTRA_DEVELOPER_KEY));

		// Left alone for a second, the player activity finishes and Unity gets OnMovieCompleted; a
		// fresh one closed with back sends OnMovieSkipped.
		YouTubePlayerActivity youTube = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
		assertFalse(youTube.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(youTube.isFinishing());

		youTube = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
		youTube.onBackPressed();
		assertTrue(youTube.isFinishing());
		assertEquals(Arrays.asList("Movie.OnMovieCompleted()", "Movie.OnMovieSkipped()"), UnityHost.messages());
	}
}
