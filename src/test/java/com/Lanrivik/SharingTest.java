/*
 * Exercises the sharing plug-in as a Unity script would and reads every outcome back as a message
 * to the Share object. Mail needs an app that accepts ACTION_SEND for text, which installMailApp
 * registers with the shadow package manager; without one, the sharing activity finishes at once.
 * Attachments under the cache directory are handed over as content URIs that the mail app can read
 * back, while other files go as file URIs. Images are saved or scanned, with a missing file
 * reported as a failure.
 */
package com.Lanrivik;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;

import com.Core.UnityHost;
import com.android.internal.os.BackgroundThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
	private Activity m_Activity;

	@Before
	public void start()
	{
		m_Activity = UnityHost.start();
		// InitCallback names the Unity object, Share, to which every later message is addressed.
		SharingManager.InitCallback("Share");
	}

	private void installMailApp()
	{
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(m_Activity.getPackageManager()).addActivityIfNotPresent(mail);
		// Android resolves implicit intents only to activities whose filter includes
		// CATEGORY_DEFAULT, so without it the app would not count as a mail app.
		IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "text/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(m_Activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
	}

	/** Sends the mail as a Unity script would, and starts the sharing activity that it asked for. */
	private Activity sendEmail(String attachmentPath, boolean isHTML)
	{
		// The recipients are one string that is split on the semicolon into two addresses; the
		// attach flag is true only when a path is given.
		SharingManager.SendEmail("a@example.org;b@example.org", "Hi", "<b>Look</b>", attachmentPath != null, attachmentPath, "", "", isHTML);
		// SendEmail only asks the host to start EmailSharingManager, and building that activity
		// from the recorded intent is what makes it start the mail app.
		return Robolectric.buildActivity(EmailSharingManager.class, shadowOf(m_Activity).getNextStartedActivity()).setup().get();
	}

	@Test
	public void mailAppGetsTheMailWithACachedAttachmentItCanOpen() throws Exception
	{
		// CanSendEmail is false until a mail app is registered, so this check has to come before
		// installMailApp.
		assertFalse(SharingManager.CanSendEmail());
		installMailApp();
		assertTrue(SharingManager.CanSendEmail());

		File attachment = new File(m_Activity.getCacheDir(), "shots/score.txt");
		attachment.getParentFile().mkdirs();
		Files.write(attachment.toPath(), "1200".getBytes(StandardCharsets.UTF_8));
		Activity sharing = sendEmail(attachment.getPath(), true);
		ShadowActivity.IntentForResult mail = shadowOf(sharing).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
		assertArrayEquals(new String[]{"a@example.org", "b@example.org"}, mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// With isHTML true, the body arrives as a Spanned rather than as the raw markup that the
		// second test gets.
		assertTrue(mail.intent.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);
		Uri uri = mail.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A file under the cache directory becomes a content URI of the com.Core.sharing authority
		// that keeps the relative path, here shots/score.txt.
		assertEquals("content://com.Core.sharing/shots/score.txt", uri.toString());
		// Reading through the content resolver shows that the URI leads back to the file's bytes,
		// 1200.
		try (InputStream in = m_Activity.getContentResolver().openInputStream(uri))
		{
			assertEquals("1200", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// An OK result from the mail app finishes the sharing activity and sends SharingSuccess
		// with no argument.
		shadowOf(sharing).receiveResult(mail.intent, Activity.RESULT_OK, null);
		assertTrue(sharing.isFinishing());
		assertEquals(Arrays.asList("Share.SharingSuccess()"), UnityHost.messages());
	}

	@Test
	public void otherFilesGoAsFileUrisAndMissingAttachmentsOrMailAppsFail() throws IOException
	{
		// No mail app is installed yet, so the activity finishes without starting one and, as the
		// final message list shows, sends nothing.
		Activity sharing = sendEmail(null, false);
		assertTrue(sharing.isFinishing());

		installMailApp();
		File outside = new File(m_Activity.getFilesDir(), "score.txt");
		Files.write(outside.toPath(), "1200".getBytes(StandardCharsets.UTF_8));
		Intent mail = shadowOf(sendEmail(outside.getPath(), false)).getNextStartedActivityForResult().intent;
		// A file outside the cache directory goes as a file URI of its absolute path.
		assertEquals("file://" + outside.getAbsolutePath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("<b>Look</b>", mail.getStringExtra(Intent.EXTRA_TEXT));

		// A path that does not exist finishes the activity with SharingFailed(INVALID_ATTACHMENT).
		sharing = sendEmail("/missing/score.txt", false);
		assertTrue(sharing.isFinishing());
		assertEquals(Arrays.asList("Share.SharingFailed(INVALID_ATTACHMENT)"), UnityHost.messages());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagesAreSavedAndScannedOrReportedMissing() throws IOException
	{
		File image = new File(m_Activity.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(image))
		{
			// In native graphics mode, compress writes real PNG data, so the saving and scanning
			// calls get an actual image file.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SharingManager.SaveImageToLibrary(image.getPath());
		SharingManager.SaveImageToLibrary("/missing/shot.png");

		SharingManager.ScanImage(image.getPath());
		// The scan's work runs on the background thread's looper, so that looper is idled after
		// each call, and the main looper is idled last for any work handed back there.
		shadowOf(BackgroundThread.getHandler().getLooper()).idle();
		SharingManager.ScanImage("/missing/shot.png");
		shadowOf(BackgroundThread.getHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("Share.SharingSuccess(IMAGE_SAVED)", "Share.SharingFailed(FILE_DOESNT_EXIST)",
				"Share.SharingSuccess(IMAGE_SAVED)", "Share.SharingFailed(FILE_DOESNT_EXIST)"), UnityHost.messages());
		// Only the ending of the path is checked, DCIM/Camera/ including the trailing slash.
		assertTrue(SharingManager.GetPhotoGalleryPath().endsWith("DCIM/Camera/"));
	}
}
