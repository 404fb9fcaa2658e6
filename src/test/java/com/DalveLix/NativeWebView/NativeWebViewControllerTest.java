/*
 * Checks that NativeWebViewController shows a dialog whose WebView loads the given URL with
 * JavaScript on. Further calls are ignored while that dialog is shown. The dialog closes from its
 * close button, and the next call then builds a fresh one.
 */
package com.DalveLix.NativeWebView;

import android.app.Dialog;
import android.graphics.drawable.StateListDrawable;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.Core.R;
import com.Core.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeWebViewControllerTest
{
	@Test
	public void showsOneFullScreenWebViewUntilClosed()
	{
		UnityHost.start();
		NativeWebViewController.ShowWebView("http://localhost/news");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView webView = dialog.findViewById(R.id.webview);
		assertEquals("http://localhost/news", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		// While the first dialog is showing, a second call creates no new dialog and leaves the
		// old one in place.
		NativeWebViewController.ShowWebView("http://localhost/other");
		assertSame(dialog, ShadowDialog.getLatestDialog());

		ImageButton close = dialog.findViewById(R.id.webview_btnClose);
		// The close icon is a state list, so its look can change with the button's pressed state.
		assertTrue(close.getDrawable() instanceof StateListDrawable);
		close.performClick();
		assertFalse(dialog.isShowing());

		NativeWebViewController.ShowWebView("http://localhost/again");
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
