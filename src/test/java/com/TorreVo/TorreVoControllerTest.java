/*
 * Drives the TorreVo portal dialog, opened for the Portal object, through its WebView client and
 * the TorreVo JavaScript bridge, and checks the HandleCommand messages it sends. Each test opens
 * the controller and loads the start page under a progress spinner, and the dialog shows only when
 * the page's HTML holds an OK comment. Once a page on another host has started, the bridge calls
 * and callback links send nothing. Back either sends a command on the start page or, off it,
 * reloads the start URL with gate=no added.
 */
package com.TorreVo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Core.R;
import com.Core.UnityHost;

import com.DalveLix.Utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorreVoControllerTest
{
	private TorreVoController m_Controller;
	private Dialog m_Dialog;
	private WebView m_WebView;
	private TorreVoController.TorreVoJs m_Page;

	@Before
	public void open()
	{
		UnityHost.start();
		m_Controller = new TorreVoController();
		m_Controller.Open("Portal");
		m_Dialog = ReflectionHelpers.getField(m_Controller, "m_Dialog");
		m_WebView = m_Dialog.findViewById(R.id.torrevo);
		m_Page = (TorreVoController.TorreVoJs) shadowOf(m_WebView).getJavascriptInterface("TorreVo");
		m_Controller.LoadUrl("http://localhost/portal");
	}

	@After
	public void dismissSpinner()
	{
		// The spinner is shown through the static Utils helper rather than through the dialog, so
		// it is hidden here after each test.
		Utils.ShowSpinner(false, false, null);
	}

	@Test
	public void loadsUrlUnderSpinnerAndShowsPageThatSaysOk()
	{
		assertFalse(m_Dialog.isShowing());
		// The portal dialog is not shown yet, so the latest dialog is the spinner that LoadUrl
		// raised.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog);
		assertTrue(spinner.isShowing());
		assertEquals("http://localhost/portal", shadowOf(m_WebView).getLastLoadedUrl());

		// The HTML counts as loaded only because it holds the OK comment, which shows the dialog
		// and hides the spinner.
		m_Page.setHTML("<html><body><!-- OK --></body></html>");
		assertTrue(m_Dialog.isShowing());
		assertFalse(spinner.isShowing());

		m_Controller.Close();
		assertFalse(m_Dialog.isShowing());
		assertEquals(Arrays.asList("Portal.HandleCommand(command/WebViewLoaded)", "Portal.HandleCommand(command/WebViewClosed)"), UnityHost.messages());
	}

	@Test
	public void pageWithoutOkIsAnError()
	{
		// Without the OK comment, the dialog stays hidden and WebViewError is sent instead.
		m_Page.setHTML("<html><body>Not found</body></html>");
		assertFalse(m_Dialog.isShowing());
		assertEquals(Arrays.asList("Portal.HandleCommand(command/WebViewError)"), UnityHost.messages());
	}

	@Test
	public void callbackLinksGoToUnityAndBackSendsTheBackCommandOnTheStartPage()
	{
		WebViewClient client = shadowOf(m_WebView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(m_WebView, "jcallback://command/Buy"));
		assertFalse(client.shouldOverrideUrlLoading(m_WebView, "http://localhost/portal/next"));
		// Following the http link loads nothing through the controller, so the last URL loaded is
		// still the start page.
		assertEquals("http://localhost/portal", shadowOf(m_WebView).getLastLoadedUrl());

		// On the start page, with no back command set, Back sends Close; after
		// setBackCommand("Exit"), it sends Exit.
		assertTrue(UnityHost.pressBack(m_WebView));
		m_Page.setBackCommand("Exit");
		assertTrue(UnityHost.pressBack(m_WebView));
		assertEquals(Arrays.asList("Portal.HandleCommand(command/Buy)", "Portal.HandleCommand(command/Close)",
				"Portal.HandleCommand(command/Exit)"), UnityHost.messages());
	}

	@Test
	public void pagesOnOtherHostsCannotUseTheBridgeOrCallbackLinks()
	{
		WebViewClient client = shadowOf(m_WebView).getWebViewClient();
		// From here on the page's host differs from the start page's, so none of the following
		// bridge calls has any effect, and the callback link is consumed but sends nothing.
		client.onPageStarted(m_WebView, "http://elsewhere.example/ad", null);
		m_Page.triggerCommand("Buy");
		m_Page.showCloseButton();
		m_Page.setHTML("<!-- OK -->");
		assertTrue(client.shouldOverrideUrlLoading(m_WebView, "jcallback://command/Buy"));
		assertFalse(m_Dialog.isShowing());
		assertEquals(View.INVISIBLE, m_Dialog.findViewById(R.id.webview_btnClose).getVisibility());
		assertTrue(UnityHost.messages().isEmpty());
	}

	@Test
	public void closeFromTheGameRightAfterLoadOrScriptLeavesTheQueuedWorkNothingToDo() throws InterruptedException
	{
		// The game calls these from its own thread, so their work waits on the main looper; by the
		// time it runs, Close has already happened, and neither URL nor script is loaded.
		Thread game = new Thread(() -> {
			m_Controller.LoadUrl("http://localhost/portal/next");
			m_Controller.ExecuteJavascript("javascript:next()");
			m_Controller.Close();
		});
		game.start();
		game.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://localhost/portal", shadowOf(m_WebView).getLastLoadedUrl());
	}

	@Test
	public void reloadAndBackOffTheStartPageLoadTheUrlWithTheGate()
	{
		m_Controller.Reload();
		assertEquals("http://localhost/portal?gate=no", shadowOf(m_WebView).getLastLoadedUrl());

		m_Controller.LoadUrl("http://localhost/portal?lang=en");
		// A page on another path is now showing, so Back reloads the current start URL, joining
		// gate=no with an ampersand because a query is already present, and sends no message.
		shadowOf(m_WebView).getWebViewClient().onPageStarted(m_WebView, "http://localhost/elsewhere", null);
		assertTrue(UnityHost.pressBack(m_WebView));
		assertEquals("http://localhost/portal?lang=en&gate=no", shadowOf(m_WebView).getLastLoadedUrl());
		assertTrue(UnityHost.messages().isEmpty());
	}
}
