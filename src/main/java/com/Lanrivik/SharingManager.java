/*
 * Static Unity-facing helpers for sharing: probing for an email app, launching EmailSharingManager
 * with the message details, and putting images into the device gallery. Every result goes back by
 * UnitySendMessage to the object set by InitCallback, so that call must come first. ScanImage
 * keeps its file, path and scanner connection in static fields that the scanner callbacks read
 * later.
 */
package com.Lanrivik;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;

public class SharingManager {
	public static String m_CallbackName = "";
	public static MediaScannerConnection m_Scanner = null;
	public static File m_File = null;
	public static String m_ImagePath = null;

    /**
     * Builds a throwaway HTML send intent and returns whether any installed activity can handle
     * it.
     */
    static public boolean CanSendEmail() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("body"));

        return emailIntent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null;
    }
	
	static public void InitCallback(String callbackName) {
		m_CallbackName = callbackName;
	}
	
	static public void SendEmail(String receivers, String subject, String body, boolean hasAttachment,
		String attachmentPath, String attachmentName, String attachmentMimeType, boolean isHTML) {
		// The bundle keys here are the ones EmailSharingManager reads. The callback name is copied
		// at this moment, so a later InitCallback does not affect an email already started.
		Intent i = new Intent(UnityPlayer.currentActivity, EmailSharingManager.class);
		
		Bundle b = new Bundle();
		b.putString("receivers", receivers);
		b.putString("subject", subject);
		b.putString("body", body);
		b.putBoolean("hasAttachment", hasAttachment);
		b.putString("attachmentPath", attachmentPath);
		b.putString("callbackName", m_CallbackName);
		b.putBoolean("isHTML", isHTML);
		i.putExtras(b);
		
		UnityPlayer.currentActivity.startActivity(i);

	}

	static public String GetPhotoGalleryPath() {
		// Returns the Camera folder inside the public DCIM directory, with a trailing slash.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
	}

	static public void SaveImageToLibrary(String imagePath) {
		try {
			MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(), imagePath, "", "");
			// Success is reported whenever insertImage throws no FileNotFoundException.
			UnityPlayer.UnitySendMessage(m_CallbackName, "SharingSuccess", "IMAGE_SAVED");
		} catch (FileNotFoundException e) {
			UnityPlayer.UnitySendMessage(m_CallbackName, "SharingFailed", "FILE_DOESNT_EXIST");
			e.printStackTrace();
		}
	}

	static public void ScanImage(String imagePath) {
		m_File = new File(imagePath);
		m_ImagePath = imagePath;
		// The client runs after connect. Once connected, it scans the stored path; when the scan
		// completes, it reports based on whether the file exists and then disconnects. A second
		// call before that finishes replaces the statics the first callback reads.
		m_Scanner = new MediaScannerConnection(UnityPlayer.currentActivity, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				m_Scanner.scanFile(m_ImagePath, null);
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				if (m_File.exists()) {
					UnityPlayer.UnitySendMessage(m_CallbackName, "SharingSuccess", "IMAGE_SAVED");
					Log.i("ExternalStorage", " Scanned " + m_ImagePath + ":");
					Log.i("ExternalStorage", " -> uri=" + uri);
					m_Scanner.disconnect();
				} else {
					UnityPlayer.UnitySendMessage(m_CallbackName, "SharingFailed", "FILE_DOESNT_EXIST");
					m_Scanner.disconnect();
				}
			}
		});
		m_Scanner.connect();
	}
}
