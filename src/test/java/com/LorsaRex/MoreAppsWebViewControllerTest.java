/*
 * Opens the more-apps web dialog on a local URL and drives its WebView through Robolectric's
 * shadow, checking the HandleCommand messages sent to the MoreApps object. The dialog stays hidden
 * until the page's HTML comes back through the HTMLOUT JavaScript interface. The caching flag
 * picks the WebView's cache mode. Callback links, load errors, the close button and Back each
 * become a message.
 */
package com.LorsaRex;

import android.app.Dialog;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Core.R;
import com.Core.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsWebViewControllerTest
{
	private Dialog m_Dialog;

	private WebView open(boolean caching)
	{
		UnityHost.start();
		MoreAppsWebViewController controller = new MoreAppsWebViewController();
		controller.Open("MoreApps", "http://localhost/apps", caching);
		// The dialog is read through reflection, because the test reaches the WebView and the
		// close button only through it.
		m_Dialog = ReflectionHelpers.getField(controller, "m_Dialog");
		return m_Dialog.findViewById(R.id.webview);
	}

	@Test
	public void showsThePageOnceItsHtmlComesBack()
	{
		WebView webView = open(false);
		assertFalse(m_Dialog.isShowing());
		assertEquals("http://localhost/apps", shadowOf(webView).getLastLoadedUrl());
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());

		// When the page finishes, the controller loads a javascript: URL that calls
		// HTMLOUT.SetHTML; the shadow WebView runs no script, so the test makes that call itself.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/apps");
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:HTMLOUT.SetHTML("));
		((MoreAppsWebViewController.JavaScriptGetHTML) shadowOf(webView).getJavascriptInterface("HTMLOUT")).SetHTML("<head></head>");
		assertTrue(m_Dialog.isShowing());

		m_Dialog.findViewById(R.id.webview_btnClose).performClick();
		// Receiving the HTML sends moreAppsLoaded, and the close button sends close.
		assertEquals(Arrays.asList("MoreApps.HandleCommand(command/moreAppsLoaded)", "MoreApps.HandleCommand(command/close)"), UnityHost.messages());
	}

	@Test
	public void backErrorsAndCallbackLinksGoToUnity()
	{
		WebView webView = open(true);
		assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
		WebViewClient client = shadowOf(webView).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(webView, "jcallback://command/open/game"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/apps/2"));
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://localhost/apps");
		// Back is consumed and closes the dialog, which sends close after the error message.
		assertTrue(UnityHost.pressBack(webView));
		assertEquals(Arrays.asList("MoreApps.HandleCommand(command/open/game)", "MoreApps.HandleCommand(command/moreAppsError)",
				"MoreApps.HandleCommand(command/close)"), UnityHost.messages());
	}
}
