/*
 * Activity started by SharingManager.SendEmail that turns its intent extras into an ACTION_SEND
 * email intent, optionally attaching a file, and hands it to another app. It finishes itself when
 * that app returns, or when the attachment or a target app is missing. Unity learns the outcome
 * through the callback object named in the extras.
 */
package com.Lanrivik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.Core.ConfigUtility;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class EmailSharingManager extends Activity {
	
	/**
	 * Config key whose value becomes the content provider authority for attachments in the cache
	 * directory.
	 */
	public final String SHARING_AUTHORITY_KEY = "AUTHORITIES";

	void ShowEmail() {
		Bundle b = getIntent().getExtras();
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType(b.getBoolean("isHTML") ? "text/html" : "text/plain");
		// Receivers arrive as one string separated by semicolons, so "a;b" becomes the two entries
		// a and b.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, b.getString("receivers").split(";"));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, b.getString("subject"));
		emailIntent.putExtra(Intent.EXTRA_TEXT, b.getBoolean("isHTML") ? Html.fromHtml(b.getString("body")) : b.getString("body"));
		
		if (b.getBoolean("hasAttachment")) {
			boolean invalidAttachment = true;
			String attachmentPath = b.getString("attachmentPath");
			File attachment = new File(attachmentPath);
			if (attachment.exists())
			{

				String cachePath = UnityPlayer.currentActivity.getCacheDir().getAbsolutePath();
				String path = attachment.getAbsolutePath();
				Uri uri = null;
				if (path.contains(cachePath))
				{
					String authority = ConfigUtility.GetStringForKey(SHARING_AUTHORITY_KEY);
					SharingCachedFileProvider.SetAuthority(authority);
					String finalPath = path.replace(cachePath + File.separator, "");
					uri = Uri.parse("content://" + SharingCachedFileProvider.m_Authority + File.separator + finalPath);
				}
				else
				{
					// Any other existing file is passed as a plain file URI.
					uri = Uri.parse("file://" + attachment.getAbsolutePath());
				}

				if (uri != null)
				{
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					invalidAttachment = false;
				}
			}		
			// On a missing file the activity reports the failure and closes.
			if (invalidAttachment) {
				UnityPlayer.UnitySendMessage(b.getString("callbackName"), "SharingFailed", "INVALID_ATTACHMENT");
				finish();
				return;
			}
		}

		// ensure that a target exists
		if (emailIntent.resolveActivity(getPackageManager()) != null)
			startActivityForResult(emailIntent, 0);
		else {
			Log.d("EmailSharingManager", "No app to handle email intent!");
			finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String callbackName = getIntent().getExtras().getString("callbackName");
        
		// the send message action under Android works differently than others
		// as it doesn't return the status of the message
		// so we can't check if the sharing wasn't successful
        
        UnityPlayer.UnitySendMessage(callbackName, "SharingSuccess", "");
        // Success is sent whatever the result code, and then this activity closes.
        finish();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		ShowEmail();
	}
}
